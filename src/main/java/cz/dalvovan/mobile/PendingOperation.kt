/*
 * Room row of table local_outbox, keyed by operationId: a document payload with its state,
 * attempts and last error.
 */
package cz.dalvovan.mobile

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "local_outbox")
data class PendingOperation(
    @PrimaryKey val operationId: String,
    val documentId: String,
    val payload: String,
    val state: String = "DEMO_LOCAL",
    val attempts: Int = 0,
    val lastError: String? = null,
)
