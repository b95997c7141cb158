/*
 * Robolectric UI tests of point-of-sale mode that drive MainActivity through Compose semantics and
 * read state from rule.vm. Each test starts a local server and a printer stub, logs in and uses
 * setUpPos to enter POS mode. The tests cover building a basket from tiles, search, scanned codes
 * and a manual line, then paying with a print offer. They also check a QR payment whose code is
 * read back from the screen pixels and must survive recreation and a new view model, an offline
 * sale sent after the next login, and the camera scan dialog.
 */
package cz.dalvovan.mobile

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import cz.dalvovan.stubs.PrinterStub
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Setup's printer card: the network printer stand-in, 80 mm paper, saved. */
fun AndroidComposeTestRule<*, MainActivity>.setNetworkPrinter(printer: PrinterStub) {
    // The port field is replaced rather than typed into, so any value already there is
    // overwritten. The paper width is switched from 58 mm to 80 mm before saving.
    onNodeWithText("Nenastaveno").performScrollTo().performClick()
    onNodeWithText("Síť").performClick()
    onNodeWithText("IP adresa tiskárny").performScrollTo().performTextInput("localhost")
    onNodeWithText("Port").performScrollTo().performTextReplacement(printer.port.toString())
    onNodeWithText("58 mm").performScrollTo().performClick()
    onNodeWithText("80 mm").performClick()
    onNodeWithText("Uložit").performScrollTo().performClick()
}

/** Logs in, sets the printer (if any) and continues in POS mode. */
private fun AndroidComposeTestRule<*, MainActivity>.setUpPos(printer: PrinterStub?) {
    logIn()
    printer?.let { setNetworkPrinter(it) }
    onNodeWithText("Pokladna").performScrollTo().performClick()
    onNodeWithText("Vybrat a pokračovat →").performClick()
    // Waits up to 15 s until the form page is shown and busy is false.
    waitUntil(15_000) { vm.page == "form" && !vm.busy }
}

/** A hardware scanner: fast key presses from a real (non-virtual) device, then Enter. */
private fun AndroidComposeTestRule<*, MainActivity>.scan(code: String) = runOnUiThread {
    // The KeyEvent arguments are down time, event time, action, key code, repeat, meta state,
    // device id 1 and scan code 0. Device id 1 stands for a real keyboard. Keys are looked up by
    // their "KEYCODE_" name, so only characters with such a constant, such as digits, can be sent.
    // Only ACTION_DOWN events are dispatched.
    code.forEach { activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.keyCodeFromString("KEYCODE_$it"), 0, 0, 1, 0)) }
    activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0, 0, 1, 0))
}

private fun AndroidComposeTestRule<*, MainActivity>.pay(method: String) {
    // Selects the payment method by its tag, pays, then waits up to 15 s for busy to clear.
    onNodeWithTag("method-$method").performClick()
    onNodeWithTag("pos-pay").performClick()
    waitUntil(15_000) { !vm.busy }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
class PosTest {
    /**
     * The init block runs before the property initializers below it, so the singletons are reset
     * before the server starts.
     */
    init { resetSingletons() }
    private val server = startServer()
    private val printer = PrinterStub(0)

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Resetting again leaves no state behind for the next test class.
     */
    @After fun stop() { server.stop(); printer.close(); resetSingletons() }

    @Test fun setupSavesNetworkPrinterAndPrintsTestPage() {
        rule.logIn()
        rule.setNetworkPrinter(printer)
        assertEquals("Nastavení tiskárny bylo uloženo.", rule.vm.printerMessage)
        // The stored settings must equal these exactly: network, 80 mm, "localhost" and the stub's
        // port.
        assertEquals(ReceiptPrinterSettings("network", 80, networkHost = "localhost", networkPort = printer.port), ReceiptPrinterSettingsStore(rule.activity).load())
        rule.onNodeWithText("Test tisku").performClick()
        rule.waitUntil(10_000) { !rule.vm.busy }
        assertEquals("Testovací účtenka byla vytištěna.", rule.vm.printerMessage)
        // Exactly one test page reached the stub.
        assertEquals(1, printer.awaitPrints(1).size)
        rule.onNodeWithText("Testovací účtenka byla vytištěna.").performScrollTo()
        rule.screenshot("pos-setup-printer")
        rule.onNodeWithText("Pokladna").performScrollTo().performClick()
        rule.onNodeWithText("Vybrat a pokračovat →").performClick()
        rule.waitUntil(15_000) { rule.vm.page == "form" }
        assertEquals("pos", rule.vm.mode)
    }

    @Test fun saleWithTilesSearchCodesManualLineAndBasketIsPaidAndPrinted() {
        rule.setUpPos(printer)
        val search = rule.onNodeWithTag("product-search")
        // The filter hides the mug tile. Replacing the text with an empty string brings the mug
        // back.
        search.performTextInput("filtr")
        rule.onNodeWithText("Hrnek Dalvovan").assertDoesNotExist()
        rule.onNodeWithText("Vodní filtr").performClick()
        search.performTextReplacement("")
        rule.onNodeWithText("Hrnek Dalvovan").performClick()
        search.performTextInput("esp")
        search.performImeAction() // a code typed in the search field
        // The match is added and reported in vm.notice.
        assertEquals("Espresso bylo přidáno.", rule.vm.notice)
        rule.scan("8594001234561")
        assertEquals("Káva zrnková 250 g bylo přidáno.", rule.vm.notice)
        // An unknown code puts its message in vm.error instead of vm.notice.
        rule.scan("999")
        assertEquals("Kód 999 není přiřazený žádné prodejní položce.", rule.vm.error)
        rule.onNodeWithText("Kód 999 není přiřazený žádné prodejní položce.").performClick() // a tap closes it
        rule.onNodeWithText("Kód 999 není přiřazený žádné prodejní položce.").assertDoesNotExist()
        // Tapping the method tile changes form.method right away, before any payment.
        rule.onNodeWithTag("method-card").performClick()
        assertEquals("card", rule.vm.form!!.method)
        rule.onNodeWithTag("manual-name").performTextInput("Dárkové balení")
        rule.onNodeWithTag("manual-price").performTextInput("50")
        // The rate chip shows 21 % by default. Tapping it offers the other rates, and 12 % is
        // picked for the manual line.
        rule.onNodeWithText("21 %").performClick()
        rule.onNodeWithText("12 %").performClick()
        rule.onNodeWithTag("manual-add").performClick()
        rule.onNodeWithContentDescription("Zvýšit množství Vodní filtr").performClick()
        rule.onNodeWithContentDescription("Zvýšit množství Espresso").performClick()
        rule.onNodeWithContentDescription("Snížit množství Espresso").performClick()
        rule.onNodeWithContentDescription("Odebrat Hrnek Dalvovan").performClick()
        rule.waitForIdle()
        rule.screenshot("pos-sale-basket")
        val entries = rule.vm.form!!.entries
        // The expected basket: the filter raised to 2, Espresso raised and lowered back to 1, the
        // mug removed, the scanned coffee, and the manual line last.
        assertEquals(listOf("Vodní filtr" to "2", "Espresso" to "1", "Káva zrnková 250 g" to "1", "Dárkové balení" to "1"), entries.map { it.name to it.qty })
        assertEquals(12, entries.last().vatRate)
        // The button shows the total in crowns, 992 Kč. The receipt stores it in cents, 99200.
        rule.onNodeWithText("Zaplatit 992 Kč").assertExists()
        rule.pay("cash")
        // A cash payment is synced at once, empties the basket and opens a print offer with the
        // receipt number.
        val receipt = rule.vm.printOffer!!
        assertEquals("SYNCED", receipt.syncState)
        assertEquals(99200L, receipt.total)
        assertTrue(rule.vm.form!!.entries.isEmpty())
        rule.onNodeWithText("Vytisknout účtenku ${receipt.number}?").assertExists()
        rule.screenshot("pos-sale-print-offer")
        rule.onNodeWithText("Tisknout").performClick()
        rule.waitUntil(10_000) { rule.vm.printOffer == null }
        assertEquals("Účtenka byla vytištěna.", rule.vm.notice)
        rule.onNodeWithText("Účtenka byla vytištěna.").performClick() // a tap closes the notice
        println("receipt print: " + printer.awaitPrints(1).single())
        // The tiles now rank by the last 30 days' sales: the filter (2) before the coffee (1) before the rest.
        val filter = rule.onNodeWithText("Vodní filtr").fetchSemanticsNode().boundsInRoot
        val coffee = rule.onNodeWithText("Káva zrnková 250 g").fetchSemanticsNode().boundsInRoot
        val mug = rule.onNodeWithText("Hrnek Dalvovan").fetchSemanticsNode().boundsInRoot
        // Tiles run left to right, so their left edges show the ranking.
        assertTrue(filter.left < coffee.left && coffee.left < mug.left)
        rule.screenshot("pos-sale-new")
        // The sale page leads to the other pages, and each leads back to it.
        fun back() { rule.onAllNodes(hasClickAction()).onFirst().performClick(); rule.waitUntil(10_000) { rule.vm.page == "form" } }
        rule.onNodeWithText("Účtenky").performClick()
        rule.waitUntil(10_000) { !rule.vm.receiptsLoading }
        rule.onNodeWithText(receipt.number).assertExists()
        back()
        // This reprint offers the receipt just paid, matched by id. "Netisknout" dismisses the
        // offer.
        rule.onNodeWithText("Vytisknout poslední účtenku").performClick()
        rule.waitUntil(10_000) { rule.vm.printOffer != null }
        assertEquals(receipt.id, rule.vm.printOffer!!.id)
        rule.onNodeWithText("Netisknout").performClick()
        rule.onNodeWithText("Výdaje a opravy").performClick()
        assertEquals("history" to "expenses", rule.vm.page to rule.vm.historyKind)
        back()
        rule.onNodeWithText("Nastavení").performClick()
        rule.waitUntil(10_000) { rule.vm.page == "setup" }
        // Field mode leads to "home". Choosing POS again in setup returns to the form in "pos"
        // mode.
        rule.onNodeWithText("Práce v terénu").performScrollTo().performClick()
        rule.onNodeWithText("Vybrat a pokračovat →").performClick()
        rule.waitUntil(10_000) { rule.vm.page == "home" }
        rule.onNodeWithText("Nastavení").performClick()
        rule.waitUntil(10_000) { rule.vm.page == "setup" }
        rule.onNodeWithText("Pokladna").performScrollTo().performClick()
        rule.onNodeWithText("Vybrat a pokračovat →").performClick()
        rule.waitUntil(10_000) { rule.vm.page == "form" && rule.vm.mode == "pos" }
    }

    /** The QR code the screen shows, read back from its pixels. */
    private fun shownQr(): String {
        // Draws the decor view into an ARGB bitmap, copies its pixels, binarizes them and decodes
        // them with ZXing. decode throws if it finds no QR code.
        val root = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    }

    @Test fun qrPaymentShowsCompanySpaydSurvivesRestartAndOffersReceipt() {
        rule.setUpPos(printer)
        rule.onNodeWithText("Espresso").performClick()
        rule.pay("qr")
        val doc = rule.vm.saved!!
        assertEquals("qr", rule.vm.page)
        // Espresso costs 55.00 Kč. The message is "DOKLAD" plus the document number, and X-VS
        // keeps only the number's digits.
        val spayd = "SPD*1.0*ACC:CZ6508000000192000145399*AM:55.00*CC:CZK*MSG:DOKLAD ${doc.number}*X-VS:${doc.number.filter(Char::isDigit)}"
        rule.onNodeWithText("CZ6508000000192000145399").assertExists()
        rule.screenshot("pos-qr-payment")
        assertEquals(spayd, shownQr())
        // Recreating the activity keeps the view model, so the QR screen is still shown.
        rule.activityRule.scenario.recreate() // rotation: the view model stays
        rule.onNodeWithTag("qr-screen").assertExists()
        // Process death: a new view model; after the login the pending QR page comes back.
        rule.runOnUiThread { rule.activity.viewModelStore.clear() }
        rule.activityRule.scenario.recreate()
        // With the view model gone, the app starts on the welcome page.
        assertEquals("welcome", rule.vm.page)
        rule.logIn()
        rule.waitUntil(10_000) { rule.vm.page == "qr" && !rule.vm.busy }
        rule.waitForIdle()
        // The restored page refers to the same document and shows the identical SPAYD.
        assertEquals(doc.id, rule.vm.saved!!.id)
        assertEquals(spayd, shownQr())
        // Closing the QR page returns to the form and offers that document's receipt for printing.
        rule.onNodeWithTag("qr-close").performClick()
        assertEquals("form", rule.vm.page)
        assertEquals(doc.id, rule.vm.printOffer!!.id)
        rule.screenshot("pos-qr-closed-print-offer")
        rule.onNodeWithText("Tisknout").performClick()
        rule.waitUntil(10_000) { rule.vm.printOffer == null }
        println("qr receipt print: " + printer.awaitPrints(1).single())
    }

    @Test fun saleWhileServerIsDownIsKeptOfflineAndSentAfterNextLogin() {
        rule.setUpPos(null)
        // Stopping the server forces the offline path. The sale gets a temporary "ČEKÁ-" number,
        // and vm.count reports one pending record.
        server.stop()
        rule.onNodeWithText("Hrnek Dalvovan").performClick()
        rule.pay("card")
        assertEquals("Doklad je uložený offline a odešle se po obnovení připojení.", rule.vm.notice)
        val pending = rule.vm.printOffer!!
        assertTrue(pending.number, pending.number.startsWith("ČEKÁ-"))
        assertEquals(1, runBlocking { rule.vm.count.first() })
        rule.screenshot("pos-offline-sale")
        // A second server is started for the resend. The result is checked in the local database
        // by document id.
        startServer()
        rule.runOnUiThread { rule.activity.viewModelStore.clear() } // the app is closed, then started again
        rule.activityRule.scenario.recreate()
        rule.logIn()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)) // the sync starts 100 ms after the login
        rule.waitUntil(10_000) { rule.vm.notice == "Čekající záznam byl odeslán do ELTARu." }
        val sent = runBlocking { LocalDatabase.open(rule.activity).store().document(pending.id)!! }
        assertEquals("SYNCED", sent.syncState)
        // Once sent, the document is SYNCED, numbered in the "UC-" series, and nothing is left
        // pending.
        assertTrue(sent.number, sent.number.startsWith("UC-"))
        assertEquals(0, runBlocking { rule.vm.count.first() })
    }

    @Test fun cameraScanDialogOpensAndCloses() {
        rule.setUpPos(null)
        // The camera permission is granted up front, so no permission request interrupts the scan.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        // Android starts ML Kit's init provider with the process; Robolectric only on first use.
        rule.activity.contentResolver.acquireContentProviderClient("cz.dalvovan.mobile.mlkitinitprovider")!!.close()
        rule.onNodeWithTag("pos-code-scan").performClick()
        rule.onNodeWithText("Namiřte fotoaparát na čárový nebo QR kód.").assertExists()
        // ML Kit's client and CameraX's provider start; binding finds no camera, and the dialog says so.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Fotoaparát se nepodařilo spustit.").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(ProcessCameraProvider.getInstance(rule.activity).get().availableCameraInfos.isEmpty())
        rule.screenshot("pos-camera-scan")
        rule.onNodeWithText("Zavřít").performClick()
        // Closing removes the dialog and leaves the form page shown.
        rule.onNodeWithText("Načíst kód zboží").assertDoesNotExist()
        assertEquals("form", rule.vm.page)
    }
}
