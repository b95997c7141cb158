/*
 * Holds one receipt line as entered text, with defaults of VAT rate 21, tax category "zero", and
 * an empty tax basis and stock id.
 */
package cz.dalvovan.mobile

data class Entry(
  val name: String,
  val qty: String,
  val price: String,
  val vatRate: Int = 21,
  val taxCategory: String = "zero",
  val taxBasis: String = "",
  val stockId: String = "",
) {
  /**
   * A blank name is rejected with IllegalArgumentException before Money.line ever parses the price
   * and quantity.
   */
  fun total(): Long {
    if (name.isBlank()) throw IllegalArgumentException("Doplňte název položky.")
    return Money.line(price, qty)
  }
}
