/*
 * Command value; requestId defaults to a fresh random UUID for each instance unless passed in.
 */
package cz.dalvovan.mobile

import java.util.UUID

data class DemoCommand(
    val kind: String,
    val payload: String,
    val total: Long,
    val requestId: String = UUID.randomUUID().toString(),
)
