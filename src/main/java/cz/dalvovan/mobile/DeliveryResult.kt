/*
 * Closed set of outcomes a transport send can report; only Conflict carries a reason.
 */
package cz.dalvovan.mobile

sealed interface DeliveryResult {
    data object Acknowledged : DeliveryResult
    data object Retry : DeliveryResult
    data class Conflict(val reason: String) : DeliveryResult
}
