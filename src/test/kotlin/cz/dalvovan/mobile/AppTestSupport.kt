package cz.dalvovan.mobile

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cz.dalvovan.stubs.StubServer
import java.io.File

/** The stand-in server's seed user (stubs/seed.json). */
const val SEED_EMAIL = "jana@service.example"
const val SEED_PASSWORD = "Heslo-2025"

/** Starts the stand-in server afresh from its seed, so each test sees the same data. */
fun startServer(): StubServer = StubServer.start()

/** Saves what the activity shows as target/screens/NAME.png. */
fun screenshot(activity: Activity, name: String): File {
    val view = activity.window.decorView.rootView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    return File("target/screens/$name.png").apply {
        parentFile!!.mkdirs()
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** Logs in through the login screen and waits for the page after it. */
fun AndroidComposeTestRule<*, MainActivity>.logIn(email: String = SEED_EMAIL, password: String = SEED_PASSWORD) {
    onNodeWithTag("email-input").performTextInput(email)
    onNodeWithTag("password-input").performTextInput(password)
    onNodeWithText("Přihlásit se").performClick()
    waitUntil(15_000) { vm.page != "welcome" || vm.error != null }
}

val AndroidComposeTestRule<*, MainActivity>.vm: MobileViewModel
    get() = androidx.lifecycle.ViewModelProvider(activity)[MobileViewModel::class.java]
