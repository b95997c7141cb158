package cz.dalvovan.mobile

/**
 * The defaults describe an operation not yet tried: DEMO_LOCAL, zero attempts, no error.
 */
data class PendingOperation(
    val operationId: String,
    val documentId: String,
    val payload: String,
    val state: String = "DEMO_LOCAL",
    val attempts: Int = 0,
    val lastError: String? = null,
)
