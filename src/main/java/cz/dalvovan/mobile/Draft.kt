package cz.dalvovan.mobile

/**
 * updatedAt is kept as a string; no format is enforced here.
 */
data class Draft(
    val kind: String,
    val payload: String,
    val updatedAt: String,
)
