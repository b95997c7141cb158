/*
 * Immutable outcome of issuing a receipt; the EET status defaults to null.
 */
package cz.dalvovan.mobile

data class DalvovanIssueResult(val id: String, val number: String, val total: Long, val repeated: Boolean, val eet: EetDocumentStatus? = null)
