/*
 * Sends one operation and maps the result to a local state; an IOException leaves the operation
 * pending rather than failing it.
 */
package cz.dalvovan.mobile

import java.io.IOException

suspend fun deliver(operationId: String, payload: String, transport: OperationTransport): DeliveryState = try {
    when (transport.send(operationId, payload)) {
        DeliveryResult.Acknowledged -> DeliveryState.ACKNOWLEDGED
        DeliveryResult.Retry -> DeliveryState.PENDING
        is DeliveryResult.Conflict -> DeliveryState.NEEDS_ATTENTION
    }
} catch (_: IOException) {
    DeliveryState.PENDING
}
