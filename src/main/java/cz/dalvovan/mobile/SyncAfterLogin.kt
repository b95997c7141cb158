package cz.dalvovan.mobile

import kotlinx.coroutines.delay

/**
 * Refreshes jobs, waits 100 ms, then syncs pending work.
 */
internal suspend fun MobileViewModel.syncAfterLogin() {
    refreshJobs()
    delay(100)
    syncPendingAfterLogin()
}
