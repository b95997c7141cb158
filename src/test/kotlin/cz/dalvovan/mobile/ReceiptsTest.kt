/*
 * Robolectric UI tests of the field-mode overviews. Documents are first created on the local
 * server through a separate DalvovanApi client. The app then logs in, saves the network printer,
 * continues and opens a home tile. The tests go from list to detail and check printing, sharing,
 * voiding, recording a payment and cancelling an expense, through vm notices and on-screen texts.
 * The expected numbers assume each document is the first of its series in the current year.
 */
package cz.dalvovan.mobile

import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import cz.dalvovan.stubs.PrinterStub
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The overviews of field mode: receipts (ReceiptHistory), invoices and expenses (FinanceHistory). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
class ReceiptsTest {
    init { resetSingletons() }
    private val server = startServer()
    private val printer = PrinterStub(0)
    /**
     * Dates and document years use the Prague date, so the expected dates and numbers match what
     * is sent.
     */
    private val today = LocalDate.now(ZoneId.of("Europe/Prague"))

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stop() { server.stop(); printer.close(); resetSingletons() }

    /** Documents issued beforehand (as on the web), through the app's own API client. */
    private fun issued(vararg commands: String) = runBlocking {
        // Logs in once with the seed account. A command containing the "expense" key is sent with
        // createExpense, and any other with issueDocument.
        DalvovanApi().run { login(SEED_EMAIL, SEED_PASSWORD); commands.forEach { if ("\"expense\"" in it) createExpense(it) else issueDocument(it) } }
    }

    /** Logs in, sets the printer, continues in field mode and opens a home tile. */
    private fun openFromHome(tile: String) {
        rule.logIn()
        rule.setNetworkPrinter(printer)
        rule.onNodeWithText("Vybrat a pokračovat →").performClick()
        rule.onNodeWithText(tile).performScrollTo().performClick()
        // Waits for both loading flags, because the tile may open either the receipt history or
        // the finance history.
        rule.waitUntil(10_000) { !rule.vm.receiptsLoading && !rule.vm.historyLoading }
    }

    /**
     * Taps the first clickable node on the page, used as its back control.
     */
    private fun back() = rule.onAllNodes(hasClickAction()).onFirst().performClick()

    @Test fun receiptsListShowsDetailPrintsSharesAndVoids() {
        issued("""{"operationId":"r-1","document":{"type":"UC","date":"$today","method":"cash","customer":{"name":""},
            "items":[{"name":"Hrnek Dalvovan","qty":"2","price":"249","vatRate":21,"stockId":"stk-mug"}]}}""")
        openFromHome("Účtenky")
        val number = "UC-${today.year}-0001"
        rule.screenshot("receipts-list")
        rule.onNodeWithText(number).performClick()
        rule.screenshot("receipts-detail")
        // The detail shows each line as quantity × unit price, here 2 × 249,00.
        rule.onNodeWithText("× 249,00", substring = true).assertExists()
        rule.onNodeWithText("Kopie").performClick()
        rule.waitUntil(10_000) { !rule.vm.busy }
        assertEquals("Účtenka byla vytištěna.", rule.vm.notice)
        println("receipt copy print: " + printer.awaitPrints(1).single())
        rule.onNodeWithText("Účtenka byla vytištěna.").performClick() // the notice lies over the buttons; a tap closes it
        rule.onNodeWithText("Odeslat").performClick()
        rule.waitUntil(10_000) { !rule.vm.busy }
        // Sharing starts a chooser whose inner intent carries the PDF as a content URI from the
        // app's file provider. Its display name is the receipt number plus ".pdf", and the cached
        // copy under shared-documents starts with the PDF header.
        val chooser = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://cz.dalvovan.mobile.files", "${uri.scheme}://${uri.authority}")
        val name = rule.activity.contentResolver.query(uri, null, null, null, null)!!.use { it.moveToFirst(); it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) }
        assertEquals("$number.pdf", name)
        assertEquals("%PDF-", File(rule.activity.cacheDir, "shared-documents/$name").readText().take(5))
        rule.onNodeWithText("Storno").performClick()
        rule.onNodeWithText("Důvod storna, nepovinné").performTextInput("Zákazník vrátil zboží")
        rule.screenshot("receipts-void-dialog")
        // Voiding creates the first "OD" correction of the year. The list then shows it with its
        // type, and the original as voided.
        rule.onNodeWithText("Vytvořit storno").performClick()
        rule.waitUntil(10_000) { !rule.vm.busy }
        val correction = "OD-${today.year}-0001"
        assertEquals("Účtenka byla stornována. Opravný doklad $correction je uložený v ELTARu.", rule.vm.notice)
        back()
        rule.onNodeWithText(correction).assertExists()
        rule.onNodeWithText("Opravný doklad").assertExists()
        rule.onNodeWithText("Stornováno").assertExists()
        rule.screenshot("receipts-list-after-void")
    }

    @Test fun invoiceIsPaidAndExpenseCanceledFromFinanceHistory() {
        issued("""{"operationId":"f-1","document":{"type":"FA","date":"$today","due":"${today.plusDays(14)}","duzp":"$today","method":"bank",
            "customer":{"name":"Pekárna U Mostu s.r.o."},"items":[{"name":"Servisní hodina","qty":"2","price":"650","vatRate":21}]}}""",
            """{"operationId":"e-1","expense":{"amount":"420","date":"$today","description":"Nafta","categoryId":"cat-fuel","method":"card"}}""")
        openFromHome("Faktury a opravy")
        rule.screenshot("finance-invoices")
        rule.onNodeWithText("$today · Pekárna U Mostu s.r.o.").assertExists()
        rule.onNodeWithText("FA-${today.year}-0001").performClick()
        // 2 × 650 Kč leaves 1300 Kč, 130000 cents, to pay, formatted by compactMoney.
        rule.onNodeWithText("K úhradě: ${compactMoney(130000)}").assertExists()
        rule.onNodeWithText("Zapsat úhradu").performScrollTo().performClick()
        rule.screenshot("finance-invoice-pay")
        // Sending the payment form as offered records the full amount. After "Zrušit" closes the
        // dialog, nothing is left to pay and the payment button is gone.
        rule.onNodeWithText("Odeslat").performClick()
        rule.waitUntil(10_000) { !rule.vm.busy && !rule.vm.historyLoading }
        assertEquals("Změna byla uložena do ELTARu.", rule.vm.notice)
        rule.onNodeWithText("Zrušit").performClick()
        rule.onNodeWithText("K úhradě: 0 Kč").assertExists()
        rule.onNodeWithText("Přijato: ${compactMoney(130000)}").assertExists()
        rule.onNodeWithText("Zapsat úhradu").assertDoesNotExist()
        rule.screenshot("finance-invoice-paid")
        // Two steps back reach the home tiles.
        back(); back()
        rule.onNodeWithText("Výdaje a opravy").performScrollTo().performClick()
        rule.waitUntil(10_000) { !rule.vm.historyLoading }
        // The expense is listed under its category name rather than its description.
        rule.onNodeWithText("Doprava a PHM").performClick()
        rule.onNodeWithText("Stornovat výdaj").performClick()
        // Cancelling takes a reason. The detail then shows it after "Stornováno:", and the list
        // marks the expense as cancelled.
        rule.onNodeWithText("Důvod").performTextInput("Duplicitní záznam")
        rule.onNodeWithText("Odeslat").performClick()
        rule.waitUntil(10_000) { !rule.vm.busy && !rule.vm.historyLoading }
        rule.onNodeWithText("Zrušit").performClick()
        rule.onNodeWithText("Stornováno: Duplicitní záznam").assertExists()
        back()
        rule.onNodeWithText("Stornováno").assertExists()
        rule.screenshot("finance-expenses-after-cancel")
    }
}
