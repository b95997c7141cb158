package cz.dalvovan.mobile

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal

@Composable
private fun PosBasketTotal(form: Form) {
    // BigDecimal adds fractional quantities exactly; 2.500 + 1 prints "3.5", and toPlainString
    // turns a stripped 10 (1E+1) back into "10". With no entries the total is "0".
    val count = form.entries.fold(BigDecimal.valueOf(0)) { sum, entry ->
        sum + Money.qty(entry.qty)
    }.stripTrailingZeros().toPlainString()
    Text(
        "$count ks",
        color = Color(0xFF3C678D),
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
    )
}
