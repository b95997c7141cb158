package cz.dalvovan.mobile

/** Callbacks of a pending device unlock; [finish] runs one of them and clears both. */
object PendingDeviceUnlock {
    var success: (() -> Unit)? = null
    var fallback: (() -> Unit)? = null

    fun finish(ok: Boolean) {
        val callback = if (ok) success else fallback
        // Both are cleared before invoking, so the callback can register a new unlock.
        success = null
        fallback = null
        callback?.invoke()
    }
}
