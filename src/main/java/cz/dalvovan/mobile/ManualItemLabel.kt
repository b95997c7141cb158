package cz.dalvovan.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.ManualItemLabel(wide: Boolean) {
    // Only the wide layout shows the icon and spacer; the narrow one is text at 14 sp.
    if (wide) { LineIcon(UiIcon.PLUS, tint = Color.White, size = 22.dp); Spacer(Modifier.width(10.dp)) }
    Text("Přidat", fontSize = if (wide) 18.sp else 14.sp)
}
