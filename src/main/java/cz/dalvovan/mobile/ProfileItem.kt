/*
 * Holds a stocked product and turns it into a receipt Entry with quantity one.
 */
package cz.dalvovan.mobile

import java.math.BigDecimal

data class ProfileItem(val id: String, val name: String, val price: Long, val rate: Int, val stockId: String, val code: String, val group: String) {
    /**
     * The price is stored in hundredths, so 1250 becomes "12.50".
     */
    fun entry() = Entry(name, "1", BigDecimal(price).movePointLeft(2).toPlainString(), rate, stockId = stockId)
}
