package cz.dalvovan.mobile

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): brings up the stand-in server, launches MainActivity under Robolectric,
 * saves the login screen as target/screens/start-login.png, logs in with the seed user and saves
 * the page that follows as target/screens/start-after-login.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
class StartAppTest {
    init { resetSingletons() }
    private val server = startServer()

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stop() { server.stop(); resetSingletons() }

    @Test fun startShowsLoginAndLogsIn() {
        rule.onNodeWithText("Přihlásit se").assertExists()
        screenshot(rule.activity, "start-login")
        rule.logIn()
        assertEquals(null, rule.vm.error)
        assertEquals("setup", rule.vm.page)
        rule.onNodeWithText("Jak budete aplikaci používat?").assertExists()
        screenshot(rule.activity, "start-after-login")
    }
}
