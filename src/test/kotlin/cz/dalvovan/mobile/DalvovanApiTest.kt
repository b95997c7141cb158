package cz.dalvovan.mobile

import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's server calls (DalvovanApi) against the stand-in server, with commands built from the app's own forms. */
@RunWith(RobolectricTestRunner::class)
class DalvovanApiTest {
    private val server = startServer()
    private val api = DalvovanApi()
    private val today = LocalDate.now(ZoneId.of("Europe/Prague")).toString()
    private val year = today.take(4)

    @After fun stop() = server.stop()

    /** Logs in and stores the profile as MobileViewModel.login does. */
    private suspend fun login(): CompanyProfile =
        CompanyProfileStore(ApplicationProvider.getApplicationContext()).acceptBootstrap(api.login(SEED_EMAIL, SEED_PASSWORD).bootstrap)

    /** Normalizes the form and sends it as MobileViewModel.save does. */
    private suspend fun issue(form: Form) = api.issueDocument(MobileIssueCommand.from(FormRules.normalize(form)))

    private fun receipt(p: CompanyProfile) = p.fresh("UC").copy(entries = listOf(
        Entry("Espresso", "2", "55", 12), Entry("Káva zrnková 250 g", "1", "189", 12, stockId = "stk-coffee")))

    private fun invoice(p: CompanyProfile) = p.fresh("FA").copy(customer = "Pekárna U Mostu s.r.o.", address = "Mostní 4, 602 00 Brno",
        email = "ucetni@pekarna.example", entries = listOf(Entry("Servisní hodina", "1,5", "650", 21)))

    private fun expense(p: CompanyProfile) = p.fresh("EXP").copy(name = "Nafta", price = "1 210", category = "cat-fuel", method = "card",
        documentDetails = true, recordVat = true, documentNumber = "P-77", supplierName = "Benzina")

    private fun action(row: JSONObject, action: String, input: JSONObject = JSONObject()) = JSONObject().put("operationId", UUID.randomUUID().toString())
        .put("expectedRevision", row.getString("revision")).put("action", action).put("input", input).put("reason", "Test").toString()

    private fun message(block: suspend () -> Unit): String? = runBlocking { runCatching { block() }.exceptionOrNull()?.message }

    @Test fun loginBuildsAndStoresProfileAndEet() = runBlocking {
        val result = api.login(" JANA@service.example ", SEED_PASSWORD)
        assertEquals(EetStatus("ok", "Všechny tržby jsou potvrzené (0).", true, true, 0, 0), result.eet)
        CompanyProfileStore(ApplicationProvider.getApplicationContext()).acceptBootstrap(result.bootstrap)
        val p = CompanyProfileStore(ApplicationProvider.getApplicationContext()).load()
        assertFalse(p.demo)
        assertEquals("Dalvovan Servis s.r.o. | CZ27485692 | Náměstí Míru 12, 602 00, Brno | Jana Nováková",
            listOf(p.legal, p.dic, p.address, p.worker).joinToString(" | "))
        assertTrue(p.payer && p.reverse && p.codes && p.jobsEnabled)
        assertEquals(listOf("cat-material", "cat-fuel", "cat-tools", "cat-services"), p.categories.map { it.first })
        assertEquals(listOf("stk-coffee", "stk-mug", "stk-filter", "cat-espresso", "cat-service"), p.sellableItems.map { it.id })
        assertEquals("Espresso", p.productByCode("esp")!!.name)
        assertEquals(LocalDate.parse(today).plusDays(14).toString(), p.fresh("FA").due)
    }

    @Test fun documentsIssueAndRepeat() = runBlocking {
        val p = login()
        val uc = issue(receipt(p))
        assertEquals("UC-$year-0001", uc.number)
        assertEquals(29_900L, uc.total)
        assertEquals(true to "accepted", uc.eet!!.required to uc.eet!!.state)
        val form = invoice(p)
        val fa = issue(form)
        assertEquals(listOf(form.id, "FA-$year-0001", "97500", "false"), listOf(fa.id, fa.number, fa.total.toString(), fa.repeated.toString()))
        assertEquals(false to "not-required", fa.eet!!.required to fa.eet!!.state)
        assertEquals(fa.copy(repeated = true), issue(form))
        assertEquals("ZF-$year-0001", issue(invoice(p).copy(invoiceType = "ZF")).number)
        assertEquals(EetStatus("ok", "Všechny tržby jsou potvrzené (1).", true, true, 0, 0), api.eetStatus())
    }

    @Test fun expenseCreateAndRepeat() = runBlocking {
        val form = FormRules.normalize(expense(login()))
        val command = MobileExpenseCommand.from(form)
        val created = api.createExpense(command)
        assertEquals(DalvovanExpenseResult(form.id, "EXP-$year-0001", 121_000, false), created)
        assertEquals(created.copy(repeated = true), api.createExpense(command))
        val row = api.history("expenses").single()
        assertEquals(listOf("EXP-$year-0001", "Doprava a PHM", "card", "P-77", "21000"),
            listOf(row.getString("number"), row.getString("category"), row.getString("method"), row.getString("documentNumber"),
                row.getJSONArray("vatRows").getJSONObject(0).getLong("vat").toString()))
    }

    @Test fun receiptsListAndVoid() = runBlocking {
        val p = login()
        val issued = issue(receipt(p))
        val listed = api.receipts().single()
        assertEquals(listOf(issued.id, "UC-$year-0001", "29900", "cash", "accepted"),
            listOf(listed.id, listed.number, listed.total.toString(), listed.method, listed.eetState))
        assertEquals(listOf("2", "1"), listed.items.map { it.qty })
        assertTrue(listed.canVoid && listed.returnStockAvailable)
        assertEquals(29_900L, listed.local(p).total)
        val voided = api.voidReceipt(listed.id, UUID.randomUUID().toString(), today, " Chybně namarkováno ", "refund", listed.method, true)
        assertEquals(listOf(true, false, false), listOf(voided.original.voided, voided.original.canVoid, voided.repeated))
        assertEquals("Chybně namarkováno", voided.original.voidReason)
        val c = voided.correction
        assertEquals(listOf("OD-$year-0001", "-29900", "UC-$year-0001"), listOf(c.number, c.total.toString(), c.originalNumber))
        assertTrue(c.isCorrection && !c.canVoid)
        assertEquals("accepted", voided.eet!!.state)
        assertEquals(listOf("OD-$year-0001", "UC-$year-0001"), api.receipts().map { it.number })
    }

    @Test fun historyListAndAction() = runBlocking {
        val p = login()
        val fa = issue(invoice(p))
        val row = api.history("invoices").single()
        assertEquals(listOf(fa.id, "FA-$year-0001", "97500", "97500", "true", "true", "false"),
            listOf("id", "number", "total", "dueAmount", "canPay", "canCancel", "canVoid").map { row.getString(it) })
        val pay = JSONObject().put("date", today).put("method", "bank").put("amount", moneyInput(row.getLong("dueAmount")))
        api.historyAction("invoices", fa.id, action(row, "pay", pay))
        val paid = api.history("invoices").single()
        assertEquals(listOf("97500", "0", "false", "false", "true"),
            listOf("received", "dueAmount", "canPay", "canCancel", "canVoid").map { paid.getString(it) })
        api.createExpense(MobileExpenseCommand.from(FormRules.normalize(expense(p))))
        val exp = api.history("expenses").single()
        api.historyAction("expenses", exp.getString("id"), action(exp, "cancel"))
        assertTrue(api.history("expenses").single().getBoolean("canceled"))
    }

    @Test fun jobsListAndComplete() = runBlocking {
        login()
        val list = api.jobs()
        assertTrue(list.enabled)
        assertEquals(listOf("job-1", "job-2", "job-3"), list.rows.map { it.id })
        assertEquals(listOf(true, false, false), list.rows.map { it.isLate(today) })
        assertEquals(listOf(true, true, false), list.rows.map { it.isDue(today) })
        val job = list.rows[1]
        val done = api.completeJob(job.id, JSONObject().put("operationId", UUID.randomUUID().toString())
            .put("expectedRevision", job.revision).put("completed", !job.completed).toString())
        assertTrue(done.completed && done.isDue(today) && done.revision != job.revision)
        assertEquals(listOf(false, true, false), api.jobs().rows.map { it.completed })
    }

    @Test fun pdfAndEmail() = runBlocking {
        val p = login()
        val fa = issue(invoice(p))
        val pdf = api.documentPdf(fa.id)
        assertEquals("%PDF-", String(pdf, 0, 5, Charsets.US_ASCII))
        val before = File("target/stub-mail").listFiles().orEmpty().toSet()
        api.emailDocument(fa.id, fa.number, " Ucetni@Pekarna.example ", "Faktura ${fa.number} – ${p.legal}", "Dobrý den")
        val sent = File("target/stub-mail").listFiles().orEmpty().toSet() - before
        assertEquals(setOf("FA-$year-0001.eml", "FA-$year-0001.pdf"), sent.map { it.name.takeLast(16) }.toSet())
        assertTrue(sent.single { it.extension == "eml" }.readText().contains("To: ucetni@pekarna.example"))
        assertTrue(pdf.contentEquals(sent.single { it.extension == "pdf" }.readBytes()))
    }

    @Test fun errorsHaveTheirOwnMessages() {
        assertEquals("Nejprve se přihlaste.", message { api.jobs() })
        assertEquals("E-mail nebo heslo není správné.", message { api.login(SEED_EMAIL, "heslo-2025") })
        runBlocking { login() }
        assertEquals("Doklad nebyl nalezen.", message { api.documentPdf("neexistuje") })
        assertEquals("Účtenka nebyla nalezena.", message { api.voidReceipt("neexistuje", "op", today, "x", "refund", "cash", false) })
        assertEquals("Zakázka nebyla nalezena.", message { api.completeJob("job-9", "{\"operationId\":\"x\",\"completed\":true}") })
        assertEquals("DALVOVAN není dostupný. Zkontrolujte připojení k internetu.",
            message { DalvovanApi("https://unreachable.invalid/api").login(SEED_EMAIL, SEED_PASSWORD) })
        server.stop()
        val e = runCatching { runBlocking { api.receipts() } }.exceptionOrNull() as DalvovanApiException
        assertEquals("Spojení s ELTARem se přerušilo. Požadavek můžete bezpečně zopakovat." to true, e.message to e.retryable)
    }
}
