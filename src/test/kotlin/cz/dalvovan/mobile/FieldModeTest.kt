/*
 * Drives MainActivity with a Compose test rule under Robolectric against a StubServer started from
 * its seed, checking both the nodes on screen and the view model's state through rule.vm. tap and
 * type find the nth node with a given text and scroll it into view. shows and waitFor poll through
 * until, which also advances the main looper. fieldHome, save and issueReceipt chain these into
 * whole flows. Every test begins at fieldHome, and shot saves screenshots with a field- prefix.
 */
package cz.dalvovan.mobile

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.time.LocalDate
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper.shadowMainLooper

/**
 * Field mode through MainActivity against the stand-in server: receipts, invoices and expenses issued from
 * the home page, the form's checks, jobs marked done, a draft kept across settings and a saved document shared.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-hdpi")
class FieldModeTest {
    /**
     * The server starts when the test instance is built, before any rule runs. The chain's after
     * step stops it.
     */
    private val server = startServer()
    private val rule = createAndroidComposeRule<MainActivity>()

    // Process-wide singletons outlive Robolectric's fresh app: LocalDatabase.open keeps one database, and
    // AndroidViewModelFactory keeps the first test's Application (its preferences, hence mode "field").
    // Each test starts and ends without either.
    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = resetSingletons()
        // As the outer rule, this runs after the compose rule has closed the activity, so the
        // reset does not pull the database from under it.
        override fun after() { server.stop(); resetSingletons() }
    }).around(rule)

    // Scrolls the node into view where it stands in a scrolling page (the setup page's button does not).
    private fun SemanticsNodeInteraction.reveal() = apply { runCatching { performScrollTo() } }
    /**
     * index picks among several nodes with the same text, such as the three Částka Kč fields once
     * VAT is split.
     */
    private fun tap(text: String, index: Int = 0) = rule.onAllNodesWithText(text)[index].reveal().performClick()
    private fun type(label: String, value: String, index: Int = 0) = rule.onAllNodesWithText(label)[index].reveal().performTextReplacement(value)
    /**
     * fetchSemanticsNodes returns an empty list instead of failing when nothing matches, so it can
     * be polled.
     */
    private fun shows(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun shot(name: String) = rule.screenshot("field-$name")

    // waitUntil alone neither runs the main looper, where the view model's coroutines resume, nor moves
    // its clock, which the view model's delays wait on.
    private fun until(done: () -> Boolean) = rule.waitUntil(15_000) { shadowMainLooper().idleFor(Duration.ofMillis(50)); done() }

    /** Waits for the view model to finish and checks it stands on PAGE without an error. */
    private fun waitFor(page: String, vm: MobileViewModel = rule.vm) {
        // An error also ends the wait, so a failed flow fails at the asserts below instead of
        // running out the timeout.
        until { !vm.busy && (vm.page == page || vm.error != null) }
        assertNull(vm.error); assertEquals(page, vm.page)
    }

    /** Logs in, picks "Práce v terénu" on the setup page and lands on the field home page. */
    private fun fieldHome() {
        rule.logIn()
        tap("Práce v terénu"); tap("Vybrat a pokračovat →")
        waitFor("home")
    }

    private fun item(name: String, price: String) { type("Položka", name); type("Cena za kus včetně DPH", price) }

    private fun pickContact(name: String) { tap("Vybrat"); rule.onNodeWithText(name).performClick() }

    /** Saves the open form with BUTTON and checks the saved page shows the server's number in SERIES. */
    private fun save(button: String, series: String): LocalDocument {
        tap(button); waitFor("saved")
        val saved = rule.vm.saved!!
        // The number doubles as the assertion message, so a failure shows it. For series FA it
        // must read FA-, four digits, a dash and four digits.
        assertTrue(saved.number, saved.number.matches(Regex("$series-\\d{4}-\\d{4}")))
        // SYNCED rather than PENDING shows the server acknowledged the document before the saved
        // page opened.
        assertEquals("SYNCED", saved.syncState)
        rule.onNodeWithText(saved.number).assertExists()
        return saved
    }

    private fun issueReceipt(): LocalDocument {
        fieldHome(); tap("Nová účtenka"); waitFor("form")
        item("Servis kávovaru", "650")
        shot("receipt-form")
        return save("Vystavit účtenku", "UC")
    }

    @Test fun receiptIsIssuedWithServerNumber() {
        val saved = issueReceipt()
        assertEquals(65_000L, saved.total)
        rule.onNodeWithText("Účtenka uložena").assertExists()
        // The saved page opens with a print prompt, which is dismissed with Netisknout before the
        // next taps.
        rule.onNodeWithText("Vytisknout účtenku ${saved.number}?").assertExists()
        tap("Netisknout")
        shot("receipt-saved")
        tap("Hotovo"); waitFor("home")
        shot("home")
    }

    @Test fun invoiceForSavedContactIsIssuedAndMailed() {
        // Mail files from earlier runs stay in target/stub-mail. The time filter below, with a
        // second of slack, keeps only this test's message.
        val started = System.currentTimeMillis()
        fieldHome(); tap("Nová faktura"); waitFor("form")
        pickContact("Pekárna U Mostu s.r.o.")
        // Picking the contact sets the form's customerId to the saved contact's id.
        assertEquals("cust-1", rule.vm.form!!.customerId)
        type("E-mail pro zaslání PDF", "nakup@pekarna.example")
        item("Odvápnění kávovaru", "1 210")
        shot("invoice-form")
        val saved = save("Vystavit fakturu", "FA")
        // The price typed with a space, 1 210, counts as 1210 Kč and is stored as 121_000.
        assertEquals(121_000L, saved.total)
        shows("PDF bylo automaticky odesláno na nakup@pekarna.example.")
        shot("invoice-saved")
        val mail = File("target/stub-mail").listFiles { f -> f.name.endsWith("-${saved.number}.eml") && f.lastModified() >= started - 1000 }!!.single()
        assertTrue(mail.readText().contains("To: nakup@pekarna.example"))
    }

    @Test fun expenseWithTwoVatRowsIsSaved() {
        fieldHome(); tap("Nový výdaj"); waitFor("form")
        type("Za co jste zaplatili", "Těsnění a odvápňovač")
        type("Částka Kč", "1121")
        rule.onAllNodes(isToggleable())[0].performScrollTo().performClick() // Údaje z dokladu
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick() // Evidovat DPH
        tap("Rozdělit DPH do více sazeb")
        // Index 0 is the total field typed above, and indexes 1 and 2 are the two VAT rows.
        type("Částka Kč", "1000", 1); type("Částka Kč", "121", 2)
        rule.onAllNodesWithText("DPH Kč (nepovinné)")[1].performScrollTo() // the rate chips scroll sideways only
        // The second 12 % chip belongs to the second row, so 121 Kč is at 12 %. The first row
        // stays at 21 %, as its VAT below shows.
        tap("12 %", 1)
        shot("expense-form")
        // 1000 Kč at 21 % holds 1000 × 21 / 121 = 173.55 Kč, and 121 Kč at 12 % holds 121 × 12 /
        // 112 ≈ 12.96 Kč. In hundredths these are 17_355 and 1_296.
        shows("DPH celkem: ${compactMoney(17_355 + 1_296)}")
        tap("Uložit výdaj"); waitFor("saved")
        assertEquals(112_100L to "SYNCED", rule.vm.saved!!.let { it.total to it.syncState })
        rule.onNodeWithText("Výdaj uložen").assertExists()
        // The seeded server has no expense yet, so this one takes sequence 0001 in the current
        // year.
        val number = "EXP-${LocalDate.now().year}-0001"
        assertEquals(number, rule.vm.saved!!.number); shows(number)
        shot("expense-saved")
        tap("Hotovo"); waitFor("home"); tap("Výdaje a opravy")
        // History loads asynchronously, so the wait lasts until loading ends and a row has
        // arrived.
        until { !rule.vm.historyLoading && rule.vm.historyRows.isNotEmpty() }
        val row = rule.vm.historyRows.single()
        assertTrue(row.toString(), row.getString("number").matches(Regex("EXP-\\d{4}-0001")))
        // The server's row keeps both VAT amounts in entry order.
        assertEquals(listOf(17_355L, 1_296L), row.getJSONArray("vatRows").let { r -> List(r.length()) { r.getJSONObject(it).getLong("vat") } })
        shows("Těsnění a odvápňovač")
        shot("expense-listed")
    }

    @Test fun emptyItemNameAndBadAmountShowTheirMessages() {
        fieldHome(); tap("Nová účtenka"); waitFor("form")
        tap("Vystavit účtenku")
        shows("Doplňte název položky.")
        shot("receipt-no-name")
        // The name check now passes, and the trailing x makes 12,5x an invalid amount.
        item("Káva", "12,5x")
        tap("Vystavit účtenku")
        shows("Zadejte platnou částku.")
        shot("receipt-bad-amount")
        assertEquals("form", rule.vm.page)
    }

    @Test fun fieldJobIsMarkedDone() {
        fieldHome()
        // The seed gives three jobs, so the wait lasts until all of them have loaded.
        until { rule.vm.jobs.size == 3 && !rule.vm.jobsLoading }
        val title = "Instalace filtru – Svoboda"
        // Each job card has its own Dokončit button, so the title among its siblings picks the
        // right card.
        rule.onNode(hasText("Dokončit") and hasAnySibling(hasText(title))).performScrollTo().performClick()
        until { rule.vm.savingJobId == null && rule.vm.jobs.single { it.id == "job-2" }.completed }
        // Reloading from the server shows the completion was stored there, not only in the view
        // model.
        tap("Obnovit")
        until { !rule.vm.jobsLoading }
        assertNull(rule.vm.jobsError)
        assertTrue(rule.vm.jobs.single { it.id == "job-2" }.completed)
        rule.onNode(hasText("Vrátit") and hasAnySibling(hasText(title))).performScrollTo().assertExists()
        rule.onNode(hasText("Hotovo", substring = true) and hasAnySibling(hasText(title))).assertExists()
        shot("jobs")
    }

    @Test fun openFormSurvivesSettingsAsDraft() {
        fieldHome(); tap("Nová účtenka"); waitFor("form")
        item("Rozpracovaná oprava", "480")
        // Leaving the form with Zpět keeps its content as a draft.
        rule.onNodeWithContentDescription("Zpět").performClick(); waitFor("home")
        tap("Nastavení"); waitFor("setup")
        shot("settings")
        tap("Vybrat a pokračovat →"); waitFor("home")
        tap("Nová účtenka"); waitFor("form")
        // The new receipt form opens with the draft's single item instead of an empty one.
        val entry = rule.vm.form!!.items().single()
        assertEquals("Rozpracovaná oprava" to "480", entry.name to entry.price)
        shows("Rozpracovaná oprava")
        shot("draft-restored")
    }

    @Test fun shareOfSavedDocumentStartsChooser() {
        val saved = issueReceipt()
        tap("Netisknout")
        tap("Sdílet PDF")
        until { !rule.vm.busy }
        assertNull(rule.vm.error)
        // Robolectric records started activities, and the next one is the share chooser wrapping
        // the send intent.
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The PDF reaches the receiving app as a content URI from the app's FileProvider
        // authority.
        assertEquals("content" to "cz.dalvovan.mobile.files", uri.scheme to uri.authority)
        val pdf = File(RuntimeEnvironment.getApplication().cacheDir, "shared-documents/${saved.number}.pdf")
        // The file written to cache/shared-documents must start with the PDF header.
        assertEquals("%PDF-", pdf.readBytes().copyOf(5).toString(Charsets.US_ASCII))
    }
}
