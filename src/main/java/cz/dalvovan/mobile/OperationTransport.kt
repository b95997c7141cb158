/*
 * Abstracts suspending delivery of an identified operation payload, reporting a DeliveryResult.
 */
package cz.dalvovan.mobile

interface OperationTransport { suspend fun send(operationId: String, payload: String): DeliveryResult }
