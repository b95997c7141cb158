/*
 * Defines the calls the mobile app makes to its server as suspend functions. Only login and logout
 * must be implemented. Every other call has a default that either returns an unavailable EET
 * status or throws DalvovanApiException with a Czech user-facing message. An implementation
 * overrides only the operations its connection supports, so callers must be ready to catch
 * DalvovanApiException from any call.
 */
package cz.dalvovan.mobile

import org.json.JSONObject

interface DalvovanApiClient {
    suspend fun login(email: String, password: String): DalvovanLoginResult
    suspend fun logout()
    /**
     * This is the only default that does not throw: it returns the "unavailable" status, so
     * callers can show EET state without catching an exception.
     */
    suspend fun eetStatus(): EetStatus = EetStatus.unavailable()
    suspend fun issueDocument(command: String): DalvovanIssueResult =
        throw DalvovanApiException("Mobilní vystavení dokladu není v tomto připojení dostupné.")
    suspend fun jobs(): JobList = throw DalvovanApiException("Zakázky se nepodařilo načíst. Zkontrolujte připojení nebo aktualizaci serveru ELTARu.")
    suspend fun history(kind: String): List<JSONObject> = throw DalvovanApiException("Nejprve aktualizujte server ELTARu.")
    /**
     * The default throws; an override that returns normally signals success, since there is no
     * result value.
     */
    suspend fun historyAction(kind: String, id: String, command: String) { throw DalvovanApiException("Nejprve aktualizujte server ELTARu.") }
    suspend fun completeJob(id: String, command: String): FieldJob =
        throw DalvovanApiException("Změnu zakázky se nepodařilo uložit.")
    suspend fun receipts(): List<RemoteReceipt> =
        throw DalvovanApiException("Seznam účtenek není v tomto připojení dostupný.")
    suspend fun voidReceipt(
        documentId: String,
        operationId: String,
        date: String,
        reason: String,
        settlement: String,
        method: String,
        returnStock: Boolean
    ): DalvovanVoidResult = throw DalvovanApiException("Storno účtenky není v tomto připojení dostupné.")
    suspend fun createExpense(command: String): DalvovanExpenseResult =
        throw DalvovanApiException("Mobilní uložení výdaje není v tomto připojení dostupné.")
    suspend fun documentPdf(documentId: String): ByteArray =
        throw DalvovanApiException("PDF dokladu není v tomto připojení dostupné.")
    suspend fun emailDocument(
        documentId: String,
        documentNumber: String,
        recipient: String,
        subject: String,
        message: String
    ) {
        // The default throws, so an implementation that does not override this method never sends
        // anything.
        throw DalvovanApiException("Odeslání dokladu e-mailem není v tomto připojení dostupné.")
    }
}
