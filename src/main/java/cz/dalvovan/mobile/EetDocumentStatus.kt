/*
 * Plain holder for a document's EET status values.
 */
package cz.dalvovan.mobile

data class EetDocumentStatus(
    val required: Boolean,
    val state: String,
    val pok: String,
    val message: String,
)
