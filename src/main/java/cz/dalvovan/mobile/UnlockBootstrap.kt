package cz.dalvovan.mobile

import android.app.Activity

object UnlockBootstrap {
    fun start(activity: Activity) {
        val store = SecureLoginStore(activity)
        // Metodu showDalvovan hledáme na hostující aktivitě podle jména.
        val showDalvovan: () -> Unit = { activity.javaClass.getMethod("showDalvovan").invoke(activity) }
        if (!store.hasSavedLogin()) {
            showDalvovan()
            return
        }
        // Both callbacks end in showDalvovan, so the host screen opens whatever the outcome; only a
        // successful load authorizes.
        DeviceUnlock.authenticate(activity, store.mode(), {
            runCatching { store.load() }.onSuccess {
                // Authorizing before showDalvovan means the login is already pending when the host
                // opens.
                UnlockGate.authorize(it)
                showDalvovan()
            }.onFailure {
                // Uložený login nejde načíst, proto ho mažeme.
                store.clear()
                showDalvovan()
            }
        }, showDalvovan)
    }
}
