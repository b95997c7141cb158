/*
 * Asks the user to unlock and reports the outcome only through the success or fallback callback.
 * Outside "pin" mode on Android P and later it shows a BiometricPrompt. Otherwise it launches the
 * keyguard confirm-credential screen for a result, after parking both callbacks on
 * PendingDeviceUnlock.
 */
package cz.dalvovan.mobile

import android.app.Activity
import android.app.KeyguardManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal

object DeviceUnlock {
    const val REQUEST_DEVICE_CREDENTIAL = 9184

    fun authenticate(activity: Activity, mode: String, success: () -> Unit, fallback: () -> Unit) {
        try {
            authenticateInternal(activity, mode, success, fallback)
        } catch (_: RuntimeException) {
            // Clearing both fields stops callbacks stored just before a failed launch from firing
            // later in addition to this fallback.
            PendingDeviceUnlock.success = null
            PendingDeviceUnlock.fallback = null
            fallback()
        }
    }

    private fun authenticateInternal(activity: Activity, mode: String, success: () -> Unit, fallback: () -> Unit) {
        // BiometricPrompt exists only from API 28, so older devices and "pin" mode use the
        // keyguard intent.
        if (mode != "pin" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val builder = BiometricPrompt.Builder(activity)
                .setTitle("Odemknout VERLO")
                .setSubtitle("Potvrďte svou totožnost")
            when {
                // "biometric" allows only strong biometrics; any other mode also accepts the
                // device PIN, pattern or password.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> builder.setAllowedAuthenticators(
                    if (mode == "biometric") BiometricManager.Authenticators.BIOMETRIC_STRONG
                    else BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL
                )

                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> builder.setDeviceCredentialAllowed(mode != "biometric")
                else -> Unit
            }
            // BiometricPrompt needs a negative button when device credentials are not allowed, and
            // here that button leads to fallback.
            if (mode == "biometric") {
                builder.setNegativeButton("Použít heslo", activity.mainExecutor) { _, _ -> fallback() }
            }
            builder.build().authenticate(
                CancellationSignal(),
                activity.mainExecutor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = success()

                    // Any terminal error, including a user cancel, goes to fallback; single failed
                    // attempts are not handled, so the prompt stays open.
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = fallback()
                },
            )
            return
        }
        @Suppress("DEPRECATION")
        val intent = activity.getSystemService(KeyguardManager::class.java)
            ?.createConfirmDeviceCredentialIntent("Odemknout VERLO", "Použijte PIN telefonu")
        // Null when the keyguard service is missing or no secure lock is set, so the user cannot
        // confirm.
        if (intent == null) {
            fallback()
            return
        }
        PendingDeviceUnlock.success = success
        PendingDeviceUnlock.fallback = fallback
        @Suppress("DEPRECATION")
        activity.startActivityForResult(intent, REQUEST_DEVICE_CREDENTIAL)
    }
}
