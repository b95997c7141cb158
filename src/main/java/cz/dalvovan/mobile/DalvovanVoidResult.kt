/*
 * Outcome of voiding a receipt: the original, its correction, the repeated flag and an optional
 * EET status.
 */
package cz.dalvovan.mobile

data class DalvovanVoidResult(val original: RemoteReceipt, val correction: RemoteReceipt, val repeated: Boolean, val eet: EetDocumentStatus?)
