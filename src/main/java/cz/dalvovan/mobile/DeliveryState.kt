/*
 * Local delivery status that deliver derives from each transport send outcome.
 */
package cz.dalvovan.mobile

enum class DeliveryState { PENDING, NEEDS_ATTENTION, ACKNOWLEDGED }
