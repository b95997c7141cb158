/*
 * Holds all Compose-observable screen state for the mobile app and routes each user action to the
 * local repository, the remote API, the receipt printer or shared preferences. Most actions check
 * and set busy, launch a coroutine in viewModelScope and clear busy in finally, so only one such
 * operation runs at a time. The UI switches on page, a plain string. form and a debounced autosave
 * keep the current draft on disk, and open, home and settings cancel the pending autosave and
 * write the previous form before replacing it. Saving stages real documents locally, sends them,
 * and leaves retryable failures to scheduleOfflineSync. History and job loads use generation
 * counters so that late responses from superseded requests are dropped.
 */
package cz.dalvovan.mobile

import android.app.Application
import android.content.Context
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

/**
 * The API client and the starting company can be supplied from outside. By default the company
 * profile is read by a separate CompanyProfileStore instance, before companyStore below exists.
 */
class MobileViewModel(
    app: Application,
    private val api: DalvovanApiClient,
    initialCompany: CompanyProfile = CompanyProfileStore(app).load(),
) : AndroidViewModel(app) {
    /**
     * This is the constructor used when only the Application is available, and it builds a
     * DalvovanApi client itself.
     */
    constructor(app: Application) : this(app, DalvovanApi())
    /**
     * In this class the preferences file holds the keys mode, last-receipt and pending-qr.
     */
    private val prefs = app.getSharedPreferences("preview", Context.MODE_PRIVATE)
    private val repo = LocalRepository(LocalDatabase.open(app))
    private val companyStore = CompanyProfileStore(app)
    private val secureLogin = SecureLoginStore(app)
    private val printerStore = ReceiptPrinterSettingsStore(app)
    private val receiptPrinter = ReceiptPrinter(app)
    /**
     * mode stays null until choose stores "pos" or "field". login routes to setup while it is
     * still null.
     */
    var mode by mutableStateOf(prefs.getString("mode", null)); private set
    /**
     * Pages set in this class are welcome, setup, home, loading, form, qr, saved, receipts and
     * history.
     */
    var page by mutableStateOf("welcome"); private set
    var form by mutableStateOf<Form?>(null); private set
    var busy by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var saved by mutableStateOf<LocalDocument?>(null); private set
    /**
     * Set after a "UC" document is saved, when its QR page is closed, or by offerLastReceipt.
     * Cleared only by a successful print or by dismissPrintOffer.
     */
    var printOffer by mutableStateOf<LocalDocument?>(null); private set
    var printerSettings by mutableStateOf(printerStore.load()); private set
    var printerMessage by mutableStateOf<String?>(null); private set
    var receipts by mutableStateOf<List<RemoteReceipt>>(emptyList()); private set
    var historyKind by mutableStateOf("invoices"); private set
    var historyRows by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var historyLoading by mutableStateOf(false); private set
    /**
     * Bumped by openHistory and by every loadHistory. A response is applied only while its
     * captured value is still current.
     */
    private var historyGeneration = 0
    var selectedHistory by mutableStateOf<JSONObject?>(null); private set
    var selectedReceipt by mutableStateOf<RemoteReceipt?>(null); private set
    var receiptsLoading by mutableStateOf(false); private set
    var contacts by mutableStateOf<List<LocalCustomer>>(emptyList()); private set
    /**
     * Keyed by item id and read by rankedProducts. Items missing from the map rank as zero.
     */
    var productSales30d by mutableStateOf<Map<String, BigDecimal>>(emptyMap()); private set
    var company by mutableStateOf(initialCompany); private set
    var jobs by mutableStateOf<List<FieldJob>>(emptyList()); private set
    var jobsEnabled by mutableStateOf(initialCompany.jobsEnabled); private set
    var jobsLoading by mutableStateOf(false); private set
    /**
     * Bumped by each refreshJobs, by completeJob and by login, which invalidates any job load
     * still in flight.
     */
    private var jobsGeneration = 0
    var jobsError by mutableStateOf<String?>(null); private set
    /**
     * Non-null while a completeJob request runs. It blocks refreshJobs and any further
     * completeJob.
     */
    var savingJobId by mutableStateOf<String?>(null); private set
    /** Rozpracované příkazy dokončení zakázky podle ID; při opakování se posílá stejný příkaz. */
    private val pendingJobCommands = mutableMapOf<String, String>()
    var eet by mutableStateOf(if (company.demo) EetStatus.demo() else EetStatus.unavailable()); private set
    var notice by mutableStateOf<String?>(null); private set
    val count: Flow<Int> = repo.count
    /**
     * The pending debounced draft write. It is cancelled before navigation or saving so that a
     * stale write cannot land after the form has been replaced.
     */
    private var autosave: Job? = null
    private var offlineSyncJob: Job? = null
    /**
     * Set true only by a successful login in this instance and never persisted. A new instance
     * starts unauthenticated even when a stored company exists.
     */
    private var authenticatedSession = false

    fun openHistory(kind: String) {
        if (busy) return
        // Bumping the generation and forcing historyLoading to false lets loadHistory run at once,
        // even while a load for the previous kind is still in flight; that older load's result is
        // then discarded.
        historyKind = kind; historyGeneration++; historyLoading = false
        historyRows = emptyList(); selectedHistory = null; page = "history"
        loadHistory()
    }

    fun loadHistory() {
        if (historyLoading) return; historyLoading = true; error = null
        // The kind is captured together with the generation, so rows fetched for one kind are
        // never shown under another.
        val generation = ++historyGeneration; val kind = historyKind
        viewModelScope.launch {
            try {
                val rows = if (company.demo) emptyList() else api.history(kind)
                // Odpověď na starší požadavek se zahodí.
                if (generation != historyGeneration) return@launch
                // The selection is re-resolved by id against the new rows. For example, selected
                // id "7" is replaced by the fresh row with id "7", or becomes null if that row is
                // gone.
                historyRows = rows; selectedHistory = selectedHistory?.optString("id")?.let { id -> rows.firstOrNull { it.optString("id") == id } }
            } catch (e: Exception) {
                if (generation == historyGeneration) error = e.message ?: "Přehled se nepodařilo načíst."
            } finally { if (generation == historyGeneration) historyLoading = false }
        }
    }

    /**
     * Ignored while busy, so the selected row cannot change under a running action.
     */
    fun selectHistory(row: JSONObject?) { if (!busy) selectedHistory = row }

    /**
     * The caller supplies operationId, so a retry can reuse it. The kind is captured now, so a
     * later openHistory does not redirect this request. done runs only on success.
     */
    fun historyAction(row: JSONObject, action: String, input: JSONObject, reason: String, operationId: String, done: () -> Unit) {
        if (busy || company.demo) return
        busy = true; error = null; val kind = historyKind
        viewModelScope.launch { saveHistoryAction(operationId, row, action, input, reason, kind, done) }
    }

    fun shareHistory(row: JSONObject) { share(RemoteReceipt.parse(row).local(company), false) }

    fun selectReceipt(receipt: RemoteReceipt?) { if (!busy) selectedReceipt = receipt }

    fun printReceipt(receipt: RemoteReceipt) = printReceipt(receipt.local(company))

    fun shareReceipt(receipt: RemoteReceipt) = share(receipt.local(company), false)

    fun refreshJobs() {
        // Skips the load while another load runs, while a job is being saved, or without a login
        // unless the company is demo.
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
     * A job with a blank revision is ignored because the command must carry an expectedRevision.
     */
    fun completeJob(job: FieldJob) { if (savingJobId != null || !(authenticatedSession || company.demo) || job.revision.isBlank()) return
        // getOrPut builds the command only on the first attempt. For a job with completed=false
        // and revision "r3" it sends completed=true and expectedRevision "r3" with a new
        // operationId. A retry after a retryable failure resends that exact string.
        savingJobId = job.id; jobsError = null; val payload = pendingJobCommands.getOrPut(job.id) { JSONObject().put("operationId", UUID.randomUUID().toString()).put("expectedRevision", job.revision).put("completed", !job.completed).toString() }
        // Invalidates any refresh in flight so it cannot overwrite the updated job with older
        // data.
        jobsGeneration++; jobsLoading = false
        viewModelScope.launch { try { val updated = api.completeJob(job.id, payload); jobs = jobs.map { if (it.id == updated.id) updated else it }; pendingJobCommands.remove(job.id) } catch (e: Exception) { jobsError = e.message ?: "Změnu zakázky se nepodařilo uložit."
            // Only a retryable DalvovanApiException keeps the stored command. Any other failure
            // drops it, so the next tap builds a new command from the job's current revision.
            if ((e as? DalvovanApiException)?.retryable != true) pendingJobCommands.remove(job.id)
        } finally { savingJobId = null } }
    }

    fun openReceipts() {
        if (busy) return
        // Cancels the pending debounced draft write before leaving the form.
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
                // Server rows go in first, so a local copy with the same id is skipped. Remote A
                // and B plus local B' and C give A, B and C.
                remote.forEach { merged[it.id] = it }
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
        // A document that is missing or is not of kind "UC" makes the elvis branch remove the
        // stored id.
        viewModelScope.launch { repo.document(id)?.takeIf { it.kind == "UC" }?.let {
            printOffer = it; printerMessage = null
        } ?: prefs.edit().remove("last-receipt").apply() }
    }

    /**
     * Only checks that the key exists, so it can be true for an id that offerLastReceipt will
     * later remove.
     */
    fun hasLastReceipt(): Boolean = prefs.contains("last-receipt")

    fun updatePrinterSettings(value: ReceiptPrinterSettings) {
        try {
            // State changes only after the store accepts the value, so on failure the previous
            // settings stay in use.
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
            // printOffer is cleared only after a successful print. On failure the offer stays open
            // with printerMessage set.
            try { receiptPrinter.print(record, printerSettings); printOffer = null; notice = "Účtenka byla vytištěna." }
            catch (e: Exception) { printerMessage = e.message ?: "Účtenku se nepodařilo vytisknout." }
            finally { busy = false }
        }
    }

    fun clearNotice() { notice = null }

    fun dismiss() = home()

    fun voidReceipt(receipt: RemoteReceipt, reason: String, settlement: String, returnStock: Boolean) {
        // Receipts whose canVoid is false are ignored silently. Demo companies get an error
        // instead of a request.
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
                // Both the original and the correction are removed before the returned versions
                // are appended, so neither appears twice.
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
        // A blank id unlinks the contact but keeps the customer fields already typed.
        if (id.isBlank()) { edit(current.copy(customerId = "")); return }
        val customer = contacts.firstOrNull { it.id == id } ?: return
        edit(current.copy(
            customerMode = "named",
            customerId = customer.id,
            customer = customer.name,
            customerIco = customer.ico,
            customerDic = customer.dic,
            address = customer.address,
            email = customer.email,
        ))
    }

    private suspend fun refreshEetStatus() {
        if (company.demo) { eet = EetStatus.demo(); return }
        // Failures are ignored, so eet keeps its last value.
        runCatching { api.eetStatus() }.onSuccess { eet = it }
    }

    /**
     * Folds a single document's result into the aggregate status. For state "pending" with
     * eet.pending 0, pending becomes 1; if it is already 3 it stays 3. Unknown states and
     * documents that do not need EET leave eet unchanged.
     */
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
        if (!authenticatedSession && !company.demo) {
            error = "Nejprve se přihlaste k ELTARu."
            return
        }
        // Any other value throws before the preference is written.
        require(value == "pos" || value == "field")
        prefs.edit().putString("mode", value).apply()
        mode = value; form = null; error = null
        // A pending QR payment takes precedence over opening a form.
        if (restorePendingQr()) return
        if (value == "pos") { page = "loading"; open("UC") } else page = "home"
    }

    fun settings() {
        if (busy) return
        // Does not set busy. settingsSave writes the captured form itself because the autosave was
        // just cancelled.
        autosave?.cancel(); val current = form
        viewModelScope.launch { settingsSave(current) }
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
                // Clears job state from any earlier session, and the generation bump discards job
                // loads still in flight. Pending job commands do not carry over to the new
                // company.
                jobsGeneration++; jobsLoading = false; jobs = emptyList(); jobsEnabled = company.jobsEnabled; jobsError = null; pendingJobCommands.clear()
                eet = session.eet
                // A non-null unlock stores the credentials together with it. Null removes any
                // stored login.
                if (unlock == null) secureLogin.clear() else secureLogin.save(email, password, unlock)
                form = null; saved = null
                when (mode) {
                    "pos" -> if (!restorePendingQr()) { page = "loading"; openSale = true }
                    "field" -> page = "home"
                    else -> page = "setup"
                }
                // Set only after routing succeeds, so a failed login starts no sync.
                loggedIn = true
            } catch (e: Exception) {
                authenticatedSession = false
                error = e.message ?: "Přihlášení se nepodařilo."
                page = "welcome"
            } finally { busy = false }
            // Prodej se otevře až po uvolnění příznaku busy.
            if (openSale && page == "loading") open("UC")
            // Čekající záznamy se odesílají až po otevření prodeje.
            if (loggedIn) viewModelScope.launch { syncAfterLogin() }
        }
    }

    /**
     * The saved login's mode is passed as the unlock argument of login.
     */
    fun unlockSaved(value: SavedLogin) = login(value.email, value.password, value.mode)

    internal suspend fun syncPendingAfterLogin() {
        var synced = 0
        // Each pending operation is sent on its own. A failure is recorded and the loop continues
        // with the next one.
        repo.retryablePending().forEach { (operation, document) ->
            try {
                // "EXP" documents go through createExpense; all other kinds are issued and their
                // EET result is applied.
                val updated = if (document.kind == "EXP") {
                    repo.acknowledgeExpense(operation.operationId, api.createExpense(operation.payload))
                } else {
                    val result = api.issueDocument(operation.payload)
                    applyDocumentEet(result.eet)
                    repo.acknowledge(operation.operationId, result, document.kind)
                }
                // Replaces the documents on screen with their synced versions so that state and
                // number shown are current.
                if (saved?.id == updated.id) saved = updated
                if (printOffer?.id == updated.id) printOffer = updated
                synced++
            } catch (e: Exception) {
                // Exceptions that are not DalvovanApiException are recorded as not retryable.
                val retryable = (e as? DalvovanApiException)?.retryable == true
                repo.recordSyncFailure(operation.operationId, e.message ?: "Spojení se nezdařilo.", retryable)
            }
        }
        if (synced > 0) {
            notice = if (synced == 1) "Čekající záznam byl odeslán do ELTARu."
                else "Čekající záznamy byly odeslány do ELTARu."
            refreshEetStatus()
        }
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
            // Waits 3, 6, 12, 24 and 48 s, then 60 s per round. The loop ends when nothing
            // retryable remains or the session is no longer authenticated.
            while (authenticatedSession && repo.retryablePending().isNotEmpty()) {
                delay(wait)
                syncPendingAfterLogin()
                wait = (wait * 2).coerceAtMost(60_000L)
            }
        }
    }

    private fun restorePendingQr(): Boolean {
        // Returns true as soon as a pending id exists, before the document is loaded. busy stays
        // set until the lookup ends.
        val id = prefs.getString("pending-qr", null) ?: return false
        page = "loading"; busy = true
        viewModelScope.launch {
            try {
                saved = repo.document(id)
                // A missing document clears the key and falls back to setup.
                if (saved != null) page = "qr" else { prefs.edit().remove("pending-qr").apply(); page = "setup" }
            } finally { busy = false }
        }
        return true
    }

    fun open(kind: String) {
        if (busy) return
        // busy is set synchronously, so a second tap is ignored before the coroutine starts.
        busy = true; autosave?.cancel(); val current = form
        // Nikdy neopouštět editační režim, dokud se běžící rozpracovaná verze nedostane na disk.
        viewModelScope.launch { openForm(current, kind) }
    }

    /** Koncept se uloží 250 ms po poslední změně. */
    fun edit(value: Form) {
        form = value; error = null; autosave?.cancel()
        // Each edit cancels the previous timer. Edits at 0, 100 and 200 ms produce one write at
        // about 450 ms holding the last value.
        autosave = viewModelScope.launch { delay(250); repo.saveDraft(value.kind, value.json()) }
    }

    /**
     * A PosLogic exception leaves the form unchanged and shows the message.
     */
    fun add() { form?.let { try { edit(PosLogic.add(it)) } catch (e: Exception) { error = e.message } } }

    fun adjust(index: Int, delta: Int) { form?.let { try { edit(PosLogic.adjust(it, index, delta)) } catch (e: Exception) { error = e.message } } }

    fun fail(message: String) { error = message }

    fun home() {
        if (busy) return
        busy = true; autosave?.cancel(); val current = form
        viewModelScope.launch { restoreHome(current) }
    }

    fun share(record: LocalDocument, email: Boolean = false) {
        // "EXP" documents cannot be shared. email only decides whether a recipient address is
        // pre-filled.
        if (busy || record.kind == "EXP") return
        if (company.demo) {
            error = "PDF a sdílení jsou dostupné po přihlášení ke skutečné firmě."
            return
        }
        busy = true; error = null
        viewModelScope.launch { shareDocument(email, record) }
    }

    fun closeQr() {
        // Removing the key stops restorePendingQr from reopening this payment.
        prefs.edit().remove("pending-qr").apply()
        val closed = saved
        saved = null
        if (mode == "pos") { form = fresh("UC"); page = "form" } else { form = null; page = "home" }
        if (closed?.kind == "UC") { printOffer = closed; printerMessage = null }
    }

    /**
     * Returns whether the item was added. false covers a missing form as well as a rejected item.
     */
    fun addProduct(item: ProfileItem): Boolean = form?.let { try { edit(PosLogic.addProduct(it, item.entry())); true } catch (e: Exception) { error = e.message; false } } ?: false

    /** Řadí podle prodeje za 30 dní, při shodě podle pořadí v katalogu. */
    fun rankedProducts(query: String): List<ProfileItem> = company.sellableItems
        .withIndex()
        .filter { query.isBlank() || it.value.name.contains(query, ignoreCase = true) || it.value.code.contains(query, ignoreCase = true) }
        .sortedWith(
            compareByDescending<IndexedValue<ProfileItem>> { productSales30d[it.value.id] ?: BigDecimal.ZERO }
                .thenBy { it.index },
        )
        .map { it.value }

    /** Neznámý kód zobrazí chybu, známý přidá položku do formuláře. */
    fun scanProductCode(raw: String): Boolean {
        // Scanning works only on the form page for "UC" or "FA" forms.
        if (busy || page != "form" || form?.kind !in setOf("UC", "FA")) return false
        val code = raw.trim()
        if (code.isBlank()) return false
        val item = company.productByCode(code) ?: run {
            error = "Kód $code není přiřazený žádné prodejní položce."
            return false
        }
        if (!addProduct(item)) return false
        notice = "${item.name} bylo přidáno."
        return true
    }

    fun acceptsHardwareScanner(): Boolean =
        !busy && page == "form" && mode == "pos" && form?.kind == "UC"

    fun save() {
        val current = form ?: return
        if (busy) return
        try {
            // The second argument is true only for a "UC" form in pos mode.
            val ready = FormRules.normalize(current, mode == "pos" && current.kind == "UC")
            val amount = FormRules.total(ready)
            // Ověří, že z údajů firmy lze sestavit platební QR.
            if (ready.kind != "EXP" && ready.method == "qr" && !ready.demoCompany) {
                // The result is discarded. Any exception aborts before busy is set and is shown as
                // error.
                PaymentQr.spayd(CompanyProfile.parse(ready.companySnapshot).bank, amount, "", "")
            }
            busy = true; autosave?.cancel()
            viewModelScope.launch { save(ready, amount) }
        } catch (e: Exception) {
            error = e.message ?: "Zkontrolujte údaje."
        }
    }

    internal fun fresh(kind: String): Form = company.fresh(kind)

    private suspend fun restore(kind: String): Form {
        // Any null step (no draft, an unparsable draft, or a draft the company does not bind)
        // falls back to a fresh form.
        repo.draft(kind)?.let { Form.parse(it)?.let(company::bindDraft)?.let { return it } }
        return fresh(kind)
    }

    /**
     * Refreshes EET at about 0.5 s and again at 6.5 s after a save.
     */
    private suspend fun refreshAfterSave() {
        delay(500)
        refreshEetStatus()
        delay(6_000)
        refreshEetStatus()
    }

    internal suspend fun save(actual: Form, total: Long) {
        try {
            // "FA" forms use their invoiceType as the prefix; other kinds use the kind itself.
            val correlationPrefix = if (actual.kind == "FA") actual.invoiceType else actual.kind
            val payload = actual.json()
            val command = DemoCommand(correlationPrefix, payload, total, actual.id)
            // A customer is stored only for non-"EXP" named customers that are not blank, not
            // "Jednorázový zákazník", and have saveCustomer set.
            val client = if (actual.kind == "EXP" || actual.customerMode != "named" || actual.customer.isBlank() || actual.customer == "Jednorázový zákazník" || !actual.saveCustomer) null else LocalCustomer(UUID.randomUUID().toString(), actual.customer, actual.customerIco, actual.customerDic, actual.address, actual.email)
            var noticeToEmit: String? = null
            val created = if (actual.demoCompany) repo.issue(command, client, actual.kind) else {
                val realCommand = if (actual.kind == "EXP") MobileExpenseCommand.from(actual) else MobileIssueCommand.from(actual)
                // The document is staged locally before the network call, so a failed call still
                // leaves a record to acknowledge or retry.
                val staged = repo.stageReal(command, realCommand, client)
                try {
                    if (actual.kind == "EXP") {
                        val result = api.createExpense(realCommand)
                        repo.acknowledgeExpense(staged.id, result)
                    } else {
                        val result = api.issueDocument(realCommand)
                        applyDocumentEet(result.eet)
                        repo.acknowledge(staged.id, result, actual.kind)
                    }
                } catch (error: Exception) {
                    // Retryable API failures keep the staged document for a later offline sync.
                    val offline = error is DalvovanApiException && error.retryable
                    repo.recordSyncFailure(staged.id, error.message ?: "Spojení se nezdařilo.", offline)
                    // A non-retryable failure is rethrown and reaches the outer catch. error is
                    // set, busy cleared, and the form kept.
                    if (!offline) throw IllegalStateException("${if (actual.kind == "EXP") "Výdaj" else "Doklad"} nebyl uložen. ${error.message ?: "Zkontrolujte údaje."}")
                    noticeToEmit = if (actual.kind == "EXP") "Výdaj je uložený offline a odešle se po obnovení připojení." else "Doklad je uložený offline a odešle se po obnovení připojení."
                    scheduleOfflineSync()
                    staged
                }
            }
            saved = created
            // Feeds offerLastReceipt and hasLastReceipt.
            if (actual.kind == "UC") prefs.edit().putString("last-receipt", saved!!.id).apply()
            var errorToEmit: String? = null
            var emailNotice: String? = null
            // E-mail goes out only for a non-demo, non-"EXP" document with an address that is
            // already SYNCED. Offline documents are not mailed.
            if (!actual.demoCompany && actual.kind != "EXP" && actual.email.isNotBlank()) if (saved?.syncState == "SYNCED") {
                val document = saved!!
                val profile = CompanyProfile.parse(actual.companySnapshot)
                val kind = when (actual.kind) { "UC" -> "Účtenka"; "ZF" -> "Zálohová faktura"; else -> "Faktura" }
                try {
                    api.emailDocument(document.id, document.number, actual.email, "$kind ${document.number} – ${profile.legal}", "Dobrý den,\nv příloze Vám zasíláme doklad č. ${document.number}.\n\nDěkujeme a těšíme se na další spolupráci.\n${profile.worker}")
                    emailNotice = "PDF bylo automaticky odesláno na ${actual.email.trim()}."
                } catch (error: Exception) {
                    // An e-mail failure does not undo the save; it only sets the error text.
                    errorToEmit = "Doklad byl vystaven, ale e-mail se nepodařilo odeslat. ${error.message.orEmpty()}".trim()
                }
            }
            if (actual.kind == "UC") productSales30d = repo.productSales30d()
            // Runs in its own coroutine so the save finishes without waiting 6.5 s.
            if (!actual.demoCompany && actual.kind == "UC") viewModelScope.launch { refreshAfterSave() }
            if (actual.kind != "EXP" && actual.method == "qr") {
                // commit writes synchronously, so the key is on disk before the page becomes qr
                // and restorePendingQr can find it.
                prefs.edit().putString("pending-qr", saved!!.id).commit()
                form = if (mode == "pos") fresh("UC") else null
                page = "qr"
                notice = noticeToEmit ?: emailNotice
                error = errorToEmit
                return
            }
            // In pos mode a "UC" gets a fresh form and a print offer. Other kinds return to the
            // restored "UC" draft.
            if (mode == "pos") {
                val document = saved!!
                notice = noticeToEmit ?: if (emailNotice != null) "E-mail byl odeslán." else null
                if (actual.kind == "UC") { printOffer = document; printerMessage = null }
                if (actual.kind == "UC") { form = fresh("UC"); }
                else form = restore("UC")
                page = "form"
                error = errorToEmit
            }
            else { form = null; page = "saved"; notice = noticeToEmit ?: emailNotice; error = errorToEmit; if (actual.kind == "UC") { printOffer = saved; printerMessage = null } }
        } catch (e: Exception) {
            error = e.message ?: "Záznam se nepodařilo uložit."
        } finally {
            busy = false
        }
    }

    private suspend fun settingsSave(previous: Form?) {
        // Writes the previous draft at once, because settings cancelled the debounced write.
        previous?.let { repo.saveDraft(it.kind, it.json()) }
        page = "setup"
    }

    private suspend fun shareDocument(email: Boolean, record: LocalDocument) {
        var address: String? = null
        try {
            // An unparsable payload yields no address instead of failing the share.
            if (email) address = runCatching { Form.parse(record.payload).email }.getOrNull()
            DocumentShare.open(getApplication(), record.number, api.documentPdf(record.id), address)
        } catch (failure: Exception) {
            error = failure.message ?: "PDF dokladu se nepodařilo připravit."
        } finally {
            busy = false
        }
    }

    internal suspend fun openForm(previous: Form?, kind: String) {
        try {
            previous?.let { repo.saveDraft(it.kind, it.json()) }
            form = restore(kind)
            // Company customers come first, and distinctBy keeps the first entry, so a company
            // entry wins on a duplicate id.
            contacts = (company.customers + repo.customers()).distinctBy { it.id }
            if (kind == "UC") productSales30d = repo.productSales30d()
            page = "form"
            error = null
        } catch (error: Exception) {
            this.error = error.message
            // On failure pos mode falls back to setup and field mode to home.
            page = if (mode == "pos") "setup" else "home"
        } finally {
            busy = false
        }
    }

    internal suspend fun restoreHome(previous: Form?) {
        try {
            previous?.let { repo.saveDraft(it.kind, it.json()) }
            // Clears the last saved document so the saved page does not reappear.
            saved = null
            if (mode == "pos") {
                form = restore("UC")
                page = "form"
            } else {
                form = null
                page = "home"
            }
        } catch (error: Exception) {
            this.error = error.message
        } finally {
            busy = false
        }
    }

    internal suspend fun saveHistoryAction(
        operationId: String,
        row: JSONObject,
        action: String,
        input: JSONObject,
        reason: String,
        kind: String,
        done: () -> Unit,
    ) {
        try {
            val body = JSONObject()
                .put("operationId", operationId)
                .put("expectedRevision", row.getString("revision"))
                .put("action", action)
                .put("input", input)
                .put("reason", reason)
                .toString()
            api.historyAction(
                kind,
                row.getString("id"),
                body,
            )
            done()
            notice = "Změna byla uložena do ELTARu."
            // Reloads using the current historyKind, not the captured kind.
            loadHistory()
            refreshEetStatus()
        } catch (error: Exception) {
            this.error = error.message ?: "Změnu se nepodařilo uložit."
        } finally {
            busy = false
        }
    }

    internal suspend fun syncAfterLogin() {
        // refreshJobs returns after launching its load. The 100 ms delay comes before the pending
        // sync starts.
        refreshJobs()
        delay(100)
        syncPendingAfterLogin()
    }
}
