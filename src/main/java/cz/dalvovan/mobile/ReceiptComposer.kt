/*
 * Builds printable receipt content from a stored record. It parses the record's payload and
 * company snapshot, adds payment QR data only when the payment method is "qr", and picks a Czech
 * EET footer from the record's EET state.
 */
package cz.dalvovan.mobile

object ReceiptComposer {
    fun content(record: LocalDocument): ReceiptContent {
        // Any other record kind throws IllegalArgumentException.
        require(record.kind == "UC") { "Tisknout lze pouze účtenku." }
        val form = Form.parse(record.payload)
        val profile = CompanyProfile.parse(form.companySnapshot, form.demoCompany)
        val paymentQr = if (form.method == "qr") PaymentQr.data(record) else null
        // Any other state leaves the footer null.
        val eetFooter = when (record.eetState) {
            "accepted" -> "Tržba zaevidována v EET 2.0."
            "pending" -> "Tržba čeká na odeslání do EET 2.0."
            "error" -> "Tržbu se nepodařilo odeslat do EET 2.0."
            else -> null
        }
        return ReceiptContent(form, profile, paymentQr, eetFooter)
    }
}
