/*
 * Drives MainActivity under Robolectric against a local HTTPS server through three flows: logging
 * in and opening the EET status dialog, following links that open the browser, and reopening a
 * saved login through the device keyguard. Each test instance calls resetSingletons and
 * startServer while it is being constructed, before the compose rule launches the activity. After
 * the test it stops the server and resets again, so no session or saved state carries over to the
 * next test.
 */
package cz.dalvovan.mobile

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper.shadowMainLooper

/**
 * The start (README): brings up the stand-in server, launches MainActivity under Robolectric,
 * saves the login screen as target/screens/start-login.png, logs in with the seed user and saves
 * the page that follows as target/screens/start-after-login.png, where the EET dialog shows the
 * server's status.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
class StartAppTest {
    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this reset
     * happens before startServer runs and before the compose rule is created.
     */
    init { resetSingletons() }
    private val server = startServer()

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The second reset clears whatever the test left behind, so the next instance starts from the
     * same point as this one.
     */
    @After fun stop() { server.stop(); resetSingletons() }

    @Test fun startShowsLoginAndLogsIn() {
        rule.onNodeWithText("Přihlásit se").assertExists()
        screenshot(rule.activity, "start-login")
        rule.logIn()
        // A successful login leaves no error and opens the setup page, which asks how the app will
        // be used.
        assertEquals(null, rule.vm.error)
        assertEquals("setup", rule.vm.page)
        rule.onNodeWithText("Jak budete aplikaci používat?").assertExists()
        screenshot(rule.activity, "start-after-login")
        // The dialog shows the server's ok state. Its count is 0 because this test issues no
        // document that requires EET.
        rule.onNodeWithText("●  EET").performClick()
        rule.onNodeWithText("EET je v pořádku").assertExists()
        rule.onNodeWithText("Všechny tržby jsou potvrzené (0).").assertExists()
        rule.onNodeWithText("Zavřít").performClick()
        rule.onNodeWithText("EET je v pořádku").assertDoesNotExist()
    }

    @Test fun legalLinkAndPasswordResetOpenTheBrowser() {
        rule.onNodeWithText("Podmínky používání").performScrollTo().performClick()
        // nextStartedActivity removes the intent it returns from Robolectric's queue, so each
        // assertion sees only the activity started by the click just before it.
        assertEquals(Intent.ACTION_VIEW to Uri.parse("${MOBILE_HELP}terms"), shadowOf(rule.activity).nextStartedActivity.let { it.action to it.data })
        rule.onNodeWithText("Nové nebo zapomenuté heslo?").performScrollTo().performClick()
        // The reset link opens a confirmation step first. Only the intent's action is checked
        // here, not its address.
        rule.onNodeWithText("Pokračovat").performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(rule.activity).nextStartedActivity.action)
    }

    @Test fun savedLoginUnlocksThroughTheKeyguardAndLogsIn() {
        // Picking the PIN unlock before logging in makes the login be saved with the method pin,
        // as the assertion below expects.
        rule.onNodeWithTag("unlock-pin").performClick()
        rule.logIn()
        assertEquals(SavedLogin(SEED_EMAIL, SEED_PASSWORD, "pin"), SecureLoginStore(rule.activity).load())
        // Destroying the first activity and marking the device as secure makes the fresh launch
        // stay on welcome and ask the keyguard for the device credential instead of logging in at
        // once.
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var vm: MobileViewModel
            scenario.onActivity { activity ->
                vm = ViewModelProvider(activity)[MobileViewModel::class.java]
                assertEquals("welcome", vm.page)
                val unlock = shadowOf(activity).nextStartedActivityForResult
                assertEquals(DeviceUnlock.REQUEST_DEVICE_CREDENTIAL, unlock.requestCode)
                // Returning RESULT_OK for that request acts as a successful unlock, after which
                // the saved e-mail and password are used to log in.
                shadowOf(activity).receiveResult(unlock.intent, Activity.RESULT_OK, null)
            }
            // Each poll idles the main looper so that posted work can run. The wait ends after up
            // to 15 seconds, or as soon as the page leaves welcome.
            rule.waitUntil(15_000) { shadowMainLooper().idle(); vm.page != "welcome" }
            assertEquals("setup", vm.page)
        }
    }
}
