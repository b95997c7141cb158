/*
 * Holds at most one authorized login; consume returns it and clears it, so later calls get null.
 */
package cz.dalvovan.mobile

object UnlockGate {
    @Volatile private var pending: SavedLogin? = null

    fun authorize(value: SavedLogin) {
        pending = value
    }

    fun consume(): SavedLogin? = pending.also { pending = null }
}
