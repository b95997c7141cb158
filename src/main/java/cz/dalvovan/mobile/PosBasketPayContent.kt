package cz.dalvovan.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.PosBasketPayContent(form: Form, wide: Boolean, model: MobileViewModel) {
    // Any method other than "qr" or "card", including an unknown one, shows the cash icon.
    LineIcon(
        when (form.method) {
            "qr" -> UiIcon.QR
            "card" -> UiIcon.CARD
            else -> UiIcon.CASH
        },
        tint = Color.White,
        size = if (wide) 27.dp else 21.dp
    )
    Spacer(Modifier.width(12.dp))
    // While busy, the saving label replaces the amount; maxLines 1 keeps the button one row high.
    Text(
        if (model.busy) "Ukládání…" else "Zaplatit ${compactMoney(PosLogic.previewTotal(form))}",
        fontSize = if (wide) 21.sp else 16.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1
    )
}
