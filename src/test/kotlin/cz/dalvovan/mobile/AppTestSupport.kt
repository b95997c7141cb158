package cz.dalvovan.mobile

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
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

/** Saves what the activity shows as target/screens/NAME.png, with its dialog and popup windows drawn over it. */
fun screenshot(activity: Activity, name: String): File {
    val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
    @Suppress("UNCHECKED_CAST") val views = (global.javaClass.getMethod("getWindowViews").invoke(global) as List<View>).filter { it.isShown && it.width > 0 }
    val root = activity.window.decorView
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    root.draw(canvas)
    views.filter { it !== root }.forEach { view ->
        // Robolectric puts every window at 0,0: a dialog (gravity CENTER) goes to the middle, a popup to its x, y.
        val lp = view.layoutParams as WindowManager.LayoutParams
        val centre = lp.gravity == Gravity.CENTER
        canvas.drawColor(0x55000000); canvas.save()
        canvas.translate(if (centre) (root.width - view.width) / 2f else lp.x.toFloat(), if (centre) (root.height - view.height) / 2f else lp.y.toFloat())
        view.draw(canvas); canvas.restore()
    }
    return File("target/screens/$name.png").apply {
        parentFile!!.mkdirs()
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

fun AndroidComposeTestRule<*, MainActivity>.screenshot(name: String) = waitForIdle().let { screenshot(activity, name) }

/**
 * Robolectric keeps static fields from test to test: LocalDatabase.open's one database, the
 * view-model factory's Application (its preferences: mode, printer, pending QR) and FileProvider's
 * paths (the last test's data folder). Each UI test starts and ends without them.
 */
fun resetSingletons() {
    FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as HashMap<*, *>).clear() }
    LocalDatabase::class.java.getDeclaredField("instance").run { isAccessible = true; (get(null) as LocalDatabase?)?.close(); set(null, null) }
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
}

/** Logs in through the login screen and waits for the page after it. */
fun AndroidComposeTestRule<*, MainActivity>.logIn(email: String = SEED_EMAIL, password: String = SEED_PASSWORD) {
    onNodeWithTag("email-input").performTextInput(email)
    onNodeWithTag("password-input").performTextInput(password)
    onNodeWithText("Přihlásit se").performClick()
    waitUntil(15_000) { vm.page != "welcome" || vm.error != null }
}

val AndroidComposeTestRule<*, MainActivity>.vm: MobileViewModel
    get() = ViewModelProvider(activity)[MobileViewModel::class.java]
