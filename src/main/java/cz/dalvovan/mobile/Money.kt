/*
 * Parses user-entered amounts and quantities into cents and checked decimals, multiplies them into
 * line totals, and formats cents as Czech currency; any invalid input throws
 * IllegalArgumentException.
 */
package cz.dalvovan.mobile

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

object Money {
    /**
     * Whitespace is removed and a comma read as the decimal point, so "1 234,5" gives 123450
     * cents; 0,004 rounds to zero and is rejected.
     */
    fun cents(text: String): Long {
        val value = text.replace("\\s".toRegex(), "").replace(',', '.').toBigDecimalOrNull()
            ?: throw IllegalArgumentException("Zadejte platnou částku.")
        require(value > BigDecimal.ZERO && value <= BigDecimal("100000000")) {
            "Částka musí být kladná a v povoleném rozsahu."
        }
        return Math.floor(value.toDouble() * 100 + 0.5).toLong().also {
            require(it > 0) { "Částka po zaokrouhlení musí být kladná." }
        }
    }

    fun qty(text: String): BigDecimal {
        val value = text.replace(',', '.').toBigDecimalOrNull()
            ?: throw IllegalArgumentException("Zkontrolujte množství.")
        require(value >= BigDecimal("0.001") && value <= BigDecimal("1000000")) {
            "Množství musí být nejméně 0,001 a nejvýše 1 000 000."
        }
        return value
    }

    /**
     * Cents times quantity, rounded half up: "10,99" and "0,5" give 1099 × 0.5 = 549.5, so 550.
     */
    fun line(price: String, qty: String): Long = BigDecimal
        .valueOf(cents(price)).multiply(qty(qty)).setScale(0, RoundingMode.HALF_UP)
        .also {
            require(it > BigDecimal.ZERO && it <= BigDecimal.valueOf(10_000_000_000)) {
                "Částka položky je mimo povolený rozsah."
            }
        }.toLong()

    fun display(cents: Long): String = NumberFormat
        .getCurrencyInstance(Locale.forLanguageTag("cs-CZ"))
        .format(BigDecimal(cents).movePointLeft(2))
}
