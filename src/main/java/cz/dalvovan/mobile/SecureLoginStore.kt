package cz.dalvovan.mobile

import android.content.Context

data class SavedLogin(val email: String, val password: String, val mode: String)

/**
 * The login saved for device unlock, kept in the app's private storage. load throws when nothing
 * complete is stored; callers clear the store then.
 */
class SecureLoginStore(context: Context) {
    private val prefs = context.getSharedPreferences("secure-login", Context.MODE_PRIVATE)

    fun hasSavedLogin(): Boolean = prefs.contains("email") && prefs.contains("password")

    fun mode(): String = prefs.getString("mode", null) ?: "biometric"

    fun load(): SavedLogin = SavedLogin(
        checkNotNull(prefs.getString("email", null)),
        checkNotNull(prefs.getString("password", null)),
        mode(),
    )

    fun save(email: String, password: String, mode: String) {
        check(prefs.edit().putString("email", email).putString("password", password).putString("mode", mode).commit())
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
