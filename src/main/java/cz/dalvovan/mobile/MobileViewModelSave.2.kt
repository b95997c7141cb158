package cz.dalvovan.mobile

import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.launch

internal suspend fun MobileViewModel.save(actual: Form, total: Long) {
    try {
        val correlationPrefix = if (actual.kind == "FA") actual.invoiceType else actual.kind
        val payload = actual.json()
        val command = DemoCommand(correlationPrefix, payload, total, actual.id)
        // A customer is stored only when a real name is entered in named mode, it is not the
        // one-off placeholder, and saving is requested. Expenses never store one.
        val client = if (actual.kind == "EXP" || actual.customerMode != "named" || actual.customer.isBlank() || actual.customer == "Jednorázový zákazník" || !actual.saveCustomer) null else LocalCustomer(UUID.randomUUID().toString(), actual.customer, actual.customerIco, actual.customerDic, actual.address, actual.email)
        var noticeToEmit: String? = null
        val created = if (actual.demoCompany) repo.issue(command, client, actual.kind) else {
            val realCommand = if (actual.kind == "EXP") MobileExpenseCommand.from(actual) else MobileIssueCommand.from(actual)
            // The document is staged locally before any API call, so a failed send still leaves a
            // record that can be synced later.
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
                // Non-retryable failures end the save here; the outer catch shows this message
                // while the staged record keeps its recorded failure.
                if (!offline) throw IllegalStateException("${if (actual.kind == "EXP") "Výdaj" else "Doklad"} nebyl uložen. ${error.message ?: "Zkontrolujte údaje."}")
                noticeToEmit = if (actual.kind == "EXP") "Výdaj je uložený offline a odešle se po obnovení připojení." else "Doklad je uložený offline a odešle se po obnovení připojení."
                scheduleOfflineSync()
                // Offline case: the staged, unsent document becomes the saved result.
                staged
            }
        }
        saved = created
        if (actual.kind == "UC") prefs.edit().putString("last-receipt", saved!!.id).apply()
        var errorToEmit: String? = null
        var emailNotice: String? = null
        // Only documents already SYNCED are emailed, so documents saved offline are never emailed
        // here.
        if (!actual.demoCompany && actual.kind != "EXP" && actual.email.isNotBlank()) if (saved?.syncState == "SYNCED") {
            val document = saved!!
            val profile = CompanyProfile.parse(actual.companySnapshot)
            val kind = when (actual.kind) { "UC" -> "Účtenka"; "ZF" -> "Zálohová faktura"; else -> "Faktura" }
            try {
                api.emailDocument(document.id, document.number, actual.email, "$kind ${document.number} – ${profile.legal}", "Dobrý den,\nv příloze Vám zasíláme doklad č. ${document.number}.\n\nDěkujeme a těšíme se na další spolupráci.\n${profile.worker}")
                emailNotice = "PDF bylo automaticky odesláno na ${actual.email.trim()}."
            } catch (error: Exception) {
                // trim() drops the trailing space when the error has no message.
                errorToEmit = "Doklad byl vystaven, ale e-mail se nepodařilo odeslat. ${error.message.orEmpty()}".trim()
            }
        }
        if (actual.kind == "UC") productSales30d = repo.productSales30d()
        if (!actual.demoCompany && actual.kind == "UC") viewModelScope.launch { saveFollowUp() }
        if (actual.kind != "EXP" && actual.method == "qr") {
            // commit() writes pending-qr before the switch to the QR page, unlike apply().
            prefs.edit().putString("pending-qr", saved!!.id).commit()
            form = if (mode == "pos") fresh("UC") else null
            page = "qr"
            notice = noticeToEmit ?: emailNotice
            error = errorToEmit
            return
        }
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
        // Runs on every path, including the early return for QR payment and rethrown failures.
        busy = false
    }
}
