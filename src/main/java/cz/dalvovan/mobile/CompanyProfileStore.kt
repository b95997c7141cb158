/*
 * Keeps the last accepted settings JSON in private SharedPreferences and rebuilds the profile from
 * it.
 */
package cz.dalvovan.mobile

import android.content.Context
import android.content.SharedPreferences

// Úložiště nastavení firmy.
class CompanyProfileStore(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("company-profile", Context.MODE_PRIVATE)

    /**
     * Gives the signed-out profile when nothing is stored, when the demo flag is set or missing,
     * or when parsing fails.
     */
    fun load(): CompanyProfile = prefs.getString("bootstrap", null)
        ?.takeIf { !prefs.getBoolean("demo", true) }
        ?.let { runCatching { CompanyProfile.parse(it, false) }.getOrDefault(CompanyProfile.signedOut()) } ?: CompanyProfile.signedOut()

    fun acceptBootstrap(response: String): CompanyProfile {
        // Parsing comes before the write, so an invalid response throws and the stored settings
        // stay unchanged.
        val profile = CompanyProfile.parse(response)
        // commit writes synchronously; check throws if it returns false.
        check(prefs.edit().putString("bootstrap", profile.json).putBoolean("demo", false).commit())
        return profile
    }
}
