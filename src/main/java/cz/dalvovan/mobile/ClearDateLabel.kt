/*
 * Supplies fixed button content that can be called only inside a RowScope.
 */
package cz.dalvovan.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** TextButton label: "Vymazat datum". */
@Composable
fun RowScope.ClearDateLabel() {
    // The fixed 12.sp size overrides the theme's text size.
    Text("Vymazat datum", fontSize = 12.sp)
}
