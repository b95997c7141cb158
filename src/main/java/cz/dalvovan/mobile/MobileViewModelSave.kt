package cz.dalvovan.mobile

import kotlinx.coroutines.delay

/**
 * Checks the status twice, half a second and then six seconds after saving.
 */
private suspend fun MobileViewModel.refreshAfterSave() {
    delay(500)
    refreshEetStatus()
    delay(6_000)
    refreshEetStatus()
}
