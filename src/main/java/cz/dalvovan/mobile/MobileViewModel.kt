package cz.dalvovan.mobile

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.math.BigDecimal
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.json.JSONObject

class MobileViewModel(
    app: Application,
    private val api: DalvovanApiClient,
    initialCompany: CompanyProfile = CompanyProfileStore(app).load(),
) : AndroidViewModel(app) {
    constructor(app: Application) : this(app, DalvovanApi())
    private val prefs = app.getSharedPreferences("preview", 0)
    private val repo = LocalRepository(LocalDatabase.open(app))
    private val companyStore = CompanyProfileStore(app)
    private val secureLogin = SecureLoginStore(app)
    private val printerStore = ReceiptPrinterSettingsStore(app)
    private val receiptPrinter = ReceiptPrinter(app)
    var mode by mutableStateOf(prefs.getString("mode", null)); private set
    var page by mutableStateOf("welcome"); private set
    var form by mutableStateOf<Form?>(null); private set
    var busy by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var saved by mutableStateOf<LocalDocument?>(null); private set
    var printOffer by mutableStateOf<LocalDocument?>(null); private set
    var printerSettings by mutableStateOf(printerStore.load()); private set
    var printerMessage by mutableStateOf<String?>(null); private set
    var receipts by mutableStateOf<List<RemoteReceipt>>(emptyList()); private set
    var historyKind by mutableStateOf("invoices"); private set
    var historyRows by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var historyLoading by mutableStateOf(false); private set
    private var historyGeneration = 0
    var selectedHistory by mutableStateOf<JSONObject?>(null); private set
    var selectedReceipt by mutableStateOf<RemoteReceipt?>(null); private set
    var receiptsLoading by mutableStateOf(false); private set
    var contacts by mutableStateOf<List<LocalCustomer>>(emptyList()); private set
    var productSales30d by mutableStateOf<Map<String, BigDecimal>>(emptyMap()); private set
    var company by mutableStateOf(initialCompany); private set
    var jobs by mutableStateOf<List<FieldJob>>(emptyList()); private set
    var jobsEnabled by mutableStateOf(initialCompany.jobsEnabled); private set
    var jobsLoading by mutableStateOf(false); private set
    private var jobsGeneration = 0
    var jobsError by mutableStateOf<String?>(null); private set
    var savingJobId by mutableStateOf<String?>(null); private set
    /** Rozpracované příkazy dokončení zakázky podle ID; při opakování se posílá stejný příkaz. */
    private val pendingJobCommands = mutableMapOf<String, String>()
    /**
     * A non-demo company starts with an unavailable EET status until login supplies the real one.
     */
    var eet by mutableStateOf(if (company.demo) EetStatus.demo() else EetStatus.unavailable()); private set
    var notice by mutableStateOf<String?>(null); private set
    val count: Flow<Int> = repo.count
    private var autosave: Job? = null
    private var offlineSyncJob: Job? = null
    private var authenticatedSession = false

    fun openHistory(kind: String) {
        if (busy) return
        // The generation bump invalidates any load still running, and the flag is reset so
        // loadHistory below is not blocked by it.
        historyKind = kind; historyGeneration++; historyLoading = false
        historyRows = emptyList(); selectedHistory = null; page = "history"
        loadHistory()
    }

    fun loadHistory() {
        if (historyLoading) return; historyLoading = true; error = null
        // Each load takes a new generation. A result or error from an older load is ignored, and
        // only the latest load clears the loading flag.
        val generation = ++historyGeneration; val kind = historyKind
        viewModelScope.launch {
            try {
                val rows = if (company.demo) emptyList() else api.history(kind)
                // Odpověď na starší požadavek se zahodí.
                if (generation != historyGeneration) return@launch
                // The selection survives a reload only if a row with the same id is still present;
                // otherwise it becomes null.
                historyRows = rows; selectedHistory = selectedHistory?.optString("id")?.let { id -> rows.firstOrNull { it.optString("id") == id } }
            } catch (e: Exception) {
                if (generation == historyGeneration) error = e.message ?: "Přehled se nepodařilo načíst."
            } finally { if (generation == historyGeneration) historyLoading = false }
        }
    }

    fun selectHistory(row: JSONObject?) { if (!busy) selectedHistory = row }

    fun historyAction(row: JSONObject, action: String, input: JSONObject, reason: String, operationId: String, done: () -> Unit) {
        if (busy || company.demo) return
        busy = true; error = null; val kind = historyKind
        viewModelScope.launch {
            try {
                api.historyAction(kind, row, action, reason, operationId, input)
                selectedHistory = null
                historyRows = api.history(kind)
                done()
            } catch (e: Exception) { error = e.message ?: "Akci se nepodařilo dokončit." }
            finally { busy = false }
        }
    }

    fun shareHistory(row: JSONObject) { share(RemoteReceipt.parse(row).local(company), false) }

    fun selectReceipt(receipt: RemoteReceipt?) { if (!busy) selectedReceipt = receipt }

    fun printReceipt(receipt: RemoteReceipt) = printReceipt(receipt.local(company))

    fun shareReceipt(receipt: RemoteReceipt) = share(receipt.local(company), false)

    fun refreshJobs() {
        // Refresh is skipped while a job is being saved and before login, unless the company is a
        // demo.
        if (jobsLoading || savingJobId != null || !(authenticatedSession || company.demo)) return; val generation = ++jobsGeneration; jobsLoading = true
        viewModelScope.launch {
            try {
                api.jobs().let { loaded ->
                    if (generation == jobsGeneration) { jobs = loaded.rows; jobsEnabled = loaded.enabled; jobsError = null }
                }
            } catch (e: Exception) {
                if (generation == jobsGeneration) jobsError = e.message ?: "Zakázky se nepodařilo načíst."
            } finally { if (generation == jobsGeneration) jobsLoading = false }
        }
    }

    /**
     * A job without a revision cannot be sent, because the command carries it as expectedRevision.
     */
    fun completeJob(job: FieldJob) { if (savingJobId != null || !(authenticatedSession || company.demo) || job.revision.isBlank()) return
        // The command is built once per job and kept until it succeeds or fails for good, so a
        // retry resends the same operationId, expectedRevision and target state. The target is the
        // opposite of job.completed at the first attempt, not at the retry.
        savingJobId = job.id; jobsError = null; val payload = pendingJobCommands.getOrPut(job.id) { JSONObject().put("operationId", UUID.randomUUID().toString()).put("expectedRevision", job.revision).put("completed", !job.completed).toString() }
        // Bumping the generation makes any running refresh discard its result, so it cannot
        // overwrite the job being saved. That refresh's finally no longer clears the loading flag,
        // so it is cleared here.
        jobsGeneration++; jobsLoading = false
        viewModelScope.launch { try { val updated = api.completeJob(job.id, payload); jobs = jobs.map { if (it.id == updated.id) updated else it }; pendingJobCommands.remove(job.id) } catch (e: Exception) { jobsError = e.message ?: "Změnu zakázky se nepodařilo uložit."
            // A non-retryable failure drops the stored command, so the next attempt builds a new
            // one with a fresh operationId.
            if ((e as? DalvovanApiException)?.retryable != true) pendingJobCommands.remove(job.id)
        } finally { savingJobId = null } }
    }

    fun openReceipts() {
        if (busy) return
        autosave?.cancel()
        page = "receipts"; selectedReceipt = null
        loadReceipts()
    }

    fun loadReceipts() {
        if (receiptsLoading) return
        receiptsLoading = true; error = null
        viewModelScope.launch {
            try {
                val local = repo.receipts().map(RemoteReceipt::fromLocal)
                val remote = if (company.demo) emptyList() else api.receipts()
                // Záznam ze serveru má přednost před místní kopií se stejným ID.
                val merged = LinkedHashMap<String, RemoteReceipt>()
                remote.forEach { merged[it.id] = it }
                // A local receipt is listed only when the server returned none with the same id.
                local.filterNot { merged.containsKey(it.id) }.forEach { merged[it.id] = it }
                receipts = merged.values
                    .sortedWith(compareByDescending<RemoteReceipt> { it.number }.thenByDescending { it.id })
                selectedReceipt = selectedReceipt?.let { current -> receipts.firstOrNull { it.id == current.id } }
            } catch (e: Exception) {
                error = e.message ?: "Účtenky se nepodařilo načíst."
            } finally { receiptsLoading = false }
        }
    }

    /** Nabídne tisk poslední uložené účtenky; neplatný odkaz se smaže. */
    fun offerLastReceipt() {
        if (busy) return
        val id = prefs.getString("last-receipt", null) ?: return
        // Only a receipt (kind UC) is offered; a missing document or any other kind clears the
        // stored id.
        viewModelScope.launch { repo.document(id)?.takeIf { it.kind == "UC" }?.let {
            printOffer = it; printerMessage = null
        } ?: prefs.edit().remove("last-receipt").apply() }
    }

    fun hasLastReceipt(): Boolean = prefs.contains("last-receipt")

    fun updatePrinterSettings(value: ReceiptPrinterSettings) {
        try {
            printerStore.save(value)
            printerSettings = value; printerMessage = "Nastavení tiskárny bylo uloženo."
        } catch (e: Exception) {
            printerMessage = e.message ?: "Nastavení tiskárny se nepodařilo uložit."
        }
    }

    fun pairedBluetoothPrinters(): List<PairedPrinter> = receiptPrinter.pairedBluetoothPrinters()

    fun testPrinter() {
        if (busy) return
        busy = true; printerMessage = null
        viewModelScope.launch {
            try { receiptPrinter.test(printerSettings, company); printerMessage = "Testovací účtenka byla vytištěna." }
            catch (e: Exception) { printerMessage = e.message ?: "Testovací tisk se nezdařil." }
            finally { busy = false }
        }
    }

    fun dismissPrintOffer() { if (!busy) printOffer = null }

    fun printReceipt(record: LocalDocument) {
        if (busy) return
        busy = true; printerMessage = null
        viewModelScope.launch {
            try { receiptPrinter.print(record, printerSettings); printOffer = null; notice = "Účtenka byla vytištěna." }
            catch (e: Exception) { printerMessage = e.message ?: "Účtenku se nepodařilo vytisknout." }
            finally { busy = false }
        }
    }

    fun clearNotice() { notice = null }

    fun dismiss() = home()

    fun voidReceipt(receipt: RemoteReceipt, reason: String, settlement: String, returnStock: Boolean) {
        if (busy || !receipt.canVoid) return
        if (company.demo) { error = "Storno je dostupné po přihlášení ke skutečné firmě."; return }
        busy = true; error = null
        viewModelScope.launch {
            try {
                val result = api.voidReceipt(
                    receipt.id, UUID.randomUUID().toString(),
                    LocalDate.now(ZoneId.of("Europe/Prague")).toString(), reason,
                    settlement, receipt.method, returnStock,
                )
                applyDocumentEet(result.eet)
                // Both the original and its correction are replaced by the server's versions, or
                // added if they were not listed.
                val still = receipts.filterNot { it.id == result.original.id || it.id == result.correction.id }
                receipts = (still + result.original + result.correction)
                    .sortedWith(compareByDescending<RemoteReceipt> { it.number }.thenByDescending { it.id })
                selectedReceipt = result.original
                notice = "Účtenka byla stornována. Opravný doklad ${result.correction.number} je uložený v ELTARu."
                refreshEetStatus()
            } catch (e: Exception) {
                error = e.message ?: "Účtenku se nepodařilo stornovat."
            } finally { busy = false }
        }
    }

    /** Prázdné ID zruší vazbu na kontakt, jinak se do formuláře převezmou údaje zákazníka. */
    fun selectCustomer(id: String) {
        val current = form ?: return
        // Only the link to the contact is removed; the buyer fields already in the form are kept.
        if (id.isBlank()) { edit(current.copy(buyerId = "")); return }
        val customer = contacts.firstOrNull { it.id == id } ?: return
        edit(current.copy(
            buyerMode = "named",
            buyerId = customer.id,
            buyer = customer.name,
            buyerIco = customer.ico,
            buyerDic = customer.dic,
            buyerAddr = customer.address,
            buyerEmail = customer.email,
        ))
    }

    private suspend fun refreshEetStatus() {
        if (company.demo) { eet = EetStatus.demo(); return }
        // On failure the previous status is kept.
        runCatching { api.eetStatus() }.onSuccess { eet = it }
    }

    private fun applyDocumentEet(status: EetDocumentStatus?) {
        if (status == null || !status.required) return
        eet = when (status.state) {
            "accepted" -> eet.copy(state = "ok", message = status.message)
            "pending" -> eet.copy(state = "pending", message = status.message, pending = maxOf(1, eet.pending))
            "error" -> eet.copy(state = "error", message = status.message, rejected = maxOf(1, eet.rejected))
            else -> eet
        }
    }

    fun choose(value: String) {
        if (busy) return
        // A demo company can choose a mode without logging in.
        if (!authenticatedSession && !company.demo) {
            error = "Nejprve se přihlaste k ELTARu."
            return
        }
        // Any mode other than pos or field throws.
        require(value == "pos" || value == "field")
        prefs.edit().putString("mode", value).apply()
        mode = value; form = null; error = null
        if (restorePendingQr()) return
        if (value == "pos") { page = "loading"; open("UC") } else page = "home"
    }

    fun settings() {
        if (busy) return
        autosave?.cancel(); val current = form
        // A pending draft is saved before leaving the form, because the autosave was just
        // cancelled.
        viewModelScope.launch { current?.let { repo.saveDraft(it.kind, it.json()) }; form = null; page = "setup" }
    }

    fun login(email: String, password: String, unlock: String? = null) {
        if (busy) return; busy = true; error = null
        viewModelScope.launch {
            var openSale = false
            var loggedIn = false
            try {
                val session = api.login(email, password)
                authenticatedSession = true
                company = companyStore.acceptBootstrap(session.bootstrap)
                // A new login drops jobs and unsent job commands from the previous session, and
                // the generation bump discards any jobs load still running.
                jobsGeneration++; jobsLoading = false; jobs = emptyList(); jobsEnabled = company.jobsEnabled; jobsError = null; pendingJobCommands.clear()
                eet = session.eet
                // Without an unlock value any stored login is cleared.
                if (unlock == null) secureLogin.clear() else secureLogin.save(email, password, unlock)
                form = null; saved = null
                when (mode) {
                    "pos" -> if (!restorePendingQr()) { page = "loading"; openSale = true }
                    "field" -> page = "home"
                    else -> page = "setup"
                }
                loggedIn = true
            } catch (e: Exception) {
                authenticatedSession = false
                error = e.message ?: "Přihlášení se nepodařilo."
                page = "welcome"
            } finally { busy = false }
            // Prodej se otevře až po uvolnění příznaku busy.
            if (openSale && page == "loading") open("UC")
            // Čekající záznamy se odesílají až po otevření prodeje.
            if (loggedIn) viewModelScope.launch { syncPendingAfterLogin() }
        }
    }

    fun unlockSaved(value: SavedLogin) = login(value.email, value.password, value.mode)

    internal suspend fun syncPendingAfterLogin() {
        var synced = 0
        // Each record is sent on its own. A failure is stored with its retryable flag and the loop
        // goes on with the next record.
        repo.retryablePending().forEach { (operation, document) ->
            try {
                val updated = if (document.kind == "EXP") {
                    repo.acknowledgeExpense(operation.operationId, api.createExpense(operation.payload))
                } else {
                    val result = api.issueDocument(operation.payload)
                    applyDocumentEet(result.eet)
                    repo.acknowledge(operation.operationId, result, document.kind)
                }
                if (saved?.id == updated.id) saved = updated
                if (printOffer?.id == updated.id) printOffer = updated
                synced++
            } catch (e: Exception) {
                val retryable = (e as? DalvovanApiException)?.retryable == true
                repo.recordSyncFailure(operation.operationId, e.message ?: "Spojení se nezdařilo.", retryable)
            }
        }
        if (synced > 0) {
            // One message for a single record, another for several.
            notice = if (synced == 1) "Čekající záznam byl odeslán do ELTARu."
                else "Čekající záznamy byly odeslány do ELTARu."
            refreshEetStatus()
        }
        // Runs even when nothing was sent, so the status is refreshed after every pass.
        refreshEetStatus()
        // Po odeslání se stav EET načte znovu s odstupem 6 s.
        if (synced > 0) { delay(6_000)
            refreshEetStatus() }
    }

    /** Opakuje odesílání čekajících záznamů s prodlevou rostoucí od 3 s do 60 s. */
    internal fun scheduleOfflineSync() {
        if (!authenticatedSession) return
        // Only one retry loop runs at a time.
        if (offlineSyncJob?.isActive == true) return
        offlineSyncJob = viewModelScope.launch {
            var wait = 3_000L
            while (authenticatedSession && repo.retryablePending().isNotEmpty()) {
                delay(wait)
                syncPendingAfterLogin()
                // Waits grow 3, 6, 12, 24, 48 s and then stay at 60 s. The loop ends when no
                // retryable record is left or the session ends.
                wait = (wait * 2).coerceAtMost(60_000L)
            }
        }
    }

    private fun restorePendingQr(): Boolean {
        val id = prefs.getString("pending-qr", null) ?: return false
        // busy blocks other actions until the stored document is loaded. Returning true tells the
        // caller not to open its own page.
        page = "loading"; busy = true
        viewModelScope.launch {
            try {
                saved = repo.document(id)
                // An id whose document no longer exists is removed, so it is not restored again.
                if (saved != null) page = "qr" else { prefs.edit().remove("pending-qr").apply(); page = "setup" }
            } finally { busy = false }
        }
        return true
    }

    fun open(kind: String) {
        if (busy) return
        // The form is captured before the coroutine starts, because form is replaced inside it.
        busy = true; autosave?.cancel(); val current = form
        viewModelScope.launch {
            try {
                // Nikdy neopouštět editační režim, dokud se běžící rozpracovaná verze nedostane na disk.
                current?.let { repo.saveDraft(it.kind, it.json()) }
                form = restore(kind); page = "form"; error = null
            } finally { busy = false }
        }
    }

    /** Koncept se uloží 250 ms po poslední změně. */
    fun edit(value: Form) {
        form = value; error = null; autosave?.cancel()
        // Each edit cancels the previous pending save, so a burst of edits writes only the last
        // value.
        autosave = viewModelScope.launch { delay(250); repo.saveDraft(value.kind, value.json()) }
    }

    fun add() { form?.let { try { edit(PosLogic.add(it)) } catch (e: Exception) { error = e.message } } }

    fun adjust(index: Int, delta: Int) { form?.let { try { edit(PosLogic.adjust(it, index, delta)) } catch (e: Exception) { error = e.message } } }

    fun fail(message: String) { error = message }

    fun home() {
        if (busy) return
        busy = true; autosave?.cancel(); val current = form
        viewModelScope.launch {
            try {
                current?.let { repo.saveDraft(it.kind, it.json()) }
                form = null; page = "home"
            } finally { busy = false }
        }
    }

    fun share(record: LocalDocument, email: Boolean = false) {
        if (busy || record.kind == "EXP") return
        if (company.demo) {
            error = "PDF a sdílení jsou dostupné po přihlášení ke skutečné firmě."
            return
        }
        busy = true; error = null
        viewModelScope.launch {
            try {
                api.share(record, email)
            } catch (e: Exception) { error = e.message } finally { busy = false }
        }
    }

    fun closeQr() {
        prefs.edit().remove("pending-qr").apply()
        val closed = saved
        saved = null
        // In POS mode a new receipt form opens at once; otherwise the app goes back home.
        if (mode == "pos") { form = fresh("UC"); page = "form" } else { form = null; page = "home" }
        // A closed receipt is offered for printing right away.
        if (closed?.kind == "UC") { printOffer = closed; printerMessage = null }
    }

    fun addProduct(item: ProfileItem) { form?.let { try { edit(PosLogic.addProduct(it, item.entry())) } catch (e: Exception) { error = e.message } } }

    /** Řadí podle prodeje za 30 dní, při shodě podle pořadí v katalogu. */
    fun rankedProducts(query: String): List<ProfileItem> = company.sellableItems
        .withIndex()
        .filter { query.isBlank() || it.value.name.contains(query, ignoreCase = true) || it.value.code.contains(query, ignoreCase = true) }
        .sortedWith(
            compareByDescending<kotlin.collections.IndexedValue<ProfileItem>> { productSales30d[it.value.id] ?: BigDecimal.ZERO }
                .thenBy { it.index },
        )
        .map { it.value }

    /** Neznámý kód zobrazí chybu, známý přidá položku do formuláře. */
    fun scanProductCode(raw: String): Boolean {
        // Scanning works only in an open receipt or invoice form.
        if (busy || page != "form" || form?.kind !in setOf("UC", "FA")) return false
        val code = raw.trim()
        if (code.isBlank()) return false
        val item = company.productByCode(code) ?: run {
            error = "Kód $code není přiřazený žádné prodejní položce."
            return false
        }
        addProduct(item)
        notice = "${item.name} bylo přidáno."
        return true
    }

    /**
     * Narrower than scanProductCode: only POS receipts accept a hardware scanner.
     */
    fun acceptsHardwareScanner(): Boolean =
        !busy && page == "form" && mode == "pos" && form?.kind == "UC"

    fun save() {
        val current = form ?: return
        if (busy) return
        try {
            // The second argument is true only for receipts in POS mode.
            val ready = FormRules.normalize(current, mode == "pos" && current.kind == "UC")
            val amount = FormRules.total(ready)
            // Ověří, že z údajů firmy lze sestavit platební QR.
            if (ready.kind != "EXP" && ready.method == "qr" && !ready.demoCompany) {
                // The result is unused. The call runs only so that bank details unusable for a QR
                // payment throw here, before anything is stored.
                PaymentQr.spayd(CompanyProfile.parse(ready.companySnapshot).bank, amount, "", "")
            }
            // busy is set only after the checks above pass, so a validation error never leaves it
            // set.
            busy = true; autosave?.cancel()
            viewModelScope.launch {
                try {
                    val record = if (ready.demoCompany) repo.createDemoDocument(ready) else repo.storeIssuing(ready)
                    form = null; saved = record
                    prefs.edit().apply {
                        if (ready.kind == "UC") putString("last-receipt", record.id)
                        // The QR document id is kept so the QR page is restored after a restart,
                        // until closeQr removes it.
                        if (record.method == "qr") putString("pending-qr", record.id)
                    }.apply()
                    page = if (record.method == "qr") "qr" else "done"
                    // Demo documents are never queued for upload.
                    if (!ready.demoCompany) scheduleOfflineSync()
                } catch (e: Exception) {
                    error = e.message ?: "Doklad se nepodařilo uložit."
                } finally { busy = false }
            }
        } catch (e: Exception) {
            error = e.message ?: "Zkontrolujte údaje."
        }
    }

    internal fun fresh(kind: String): Form = company.fresh(kind)

    private suspend fun restore(kind: String): Form {
        // A draft that fails to parse or bind is ignored, and a fresh form is used instead.
        repo.draft(kind)?.let { Form.parse(it)?.let(company::bindDraft)?.let { return it } }
        return fresh(kind)
    }

}
