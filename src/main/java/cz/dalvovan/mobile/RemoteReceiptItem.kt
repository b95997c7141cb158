package cz.dalvovan.mobile

import java.math.BigDecimal

/**
 * A receipt line as the server lists it: price in cents, qty as a decimal string.
 */
data class RemoteReceiptItem(val name: String, val qty: String, val price: Long, val vatRate: Int, val stockId: String) {
    // Line total in cents, half up; an unreadable qty counts as 1.
    val total: Long get() = (qty.replace(',', '.').toBigDecimalOrNull() ?: BigDecimal.ONE).multiply(BigDecimal(price)).setScale(0, java.math.RoundingMode.HALF_UP).toLong()
}
