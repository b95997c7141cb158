/*
 * Bundles what a receipt print needs. The two nullable fields can be absent.
 */
package cz.dalvovan.mobile

data class ReceiptContent(val form: Form, val profile: CompanyProfile, val paymentQr: String?, val eetFooter: String?)
