/*
 * One VAT line with gross and vat amounts kept as text and rate defaulting to 21.
 */
package cz.dalvovan.mobile

data class VatRow(
    val gross: String = "",
    val rate: Int = 21,
    val vat: String = ""
)
