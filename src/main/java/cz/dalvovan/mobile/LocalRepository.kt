/*
 * Keeps local documents, drafts, customers and a sync queue in a Room database, wrapping each
 * multi-step change in one transaction. Demo issuing numbers documents locally in a yearly series
 * per kind, while stageReal stores a placeholder document with a READY operation. retryablePending
 * hands READY and RETRY operations to a sync step, whose outcome returns through acknowledge,
 * acknowledgeExpense or recordSyncFailure, each finding the operation by id.
 */
package cz.dalvovan.mobile

import androidx.room.withTransaction
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

class LocalRepository(private val db: LocalDatabase) {
    /**
     * Evaluated once when the repository is constructed, not on each access.
     */
    val count = db.store().count()

    suspend fun saveDraft(kind: String, payload: String) {
        db.store().draft(Draft(kind, payload, Instant.now().toString()))
    }

    suspend fun draft(kind: String) = db.store().draft(kind)?.payload

    suspend fun customers() = db.store().customers()

    suspend fun document(id: String) = db.store().document(id)

    suspend fun receipts() = db.store().receipts()

    /**
     * Filtering happens in memory after loading every pending operation, and operations whose
     * document no longer exists are dropped.
     */
    suspend fun retryablePending(): List<Pair<PendingOperation, LocalDocument>> {
        val store = db.store()
        return store.pending()
            .filter { it.state == "READY" || it.state == "RETRY" }
            .mapNotNull { operation -> store.document(operation.documentId)?.let { operation to it } }
    }

    suspend fun productSales30d(now: Instant = Instant.now()): Map<String, BigDecimal> {
        val result = linkedMapOf<String, BigDecimal>()
        // The cutoff is passed as an Instant.toString value, matching how createdAt is written
        // elsewhere in this class.
        db.store().receiptsSince(now.minus(30, ChronoUnit.DAYS).toString()).forEach { document ->
            runCatching { Form.parse(document.payload).entries }.getOrDefault(emptyList()).forEach { entry ->
                if (entry.stockId.isNotBlank()) {
                    // Unparsable payloads or quantities are skipped silently; for example, two
                    // receipts selling qty 1.5 and 2 of stock "A" give A = 3.5, with keys kept in
                    // first-seen order.
                    runCatching { Money.qty(entry.qty) }.getOrNull()?.let { quantity ->
                        result[entry.stockId] = (result[entry.stockId] ?: BigDecimal.ZERO).add(quantity)
                    }
                }
            }
        }
        return result
    }

    suspend fun issue(command: DemoCommand, customer: LocalCustomer? = null, draftKind: String = command.kind) = db.withTransaction {
        val store = db.store()
        // A repeated requestId is idempotent: identical content returns the stored document, while
        // different content fails the require.
        val existing = store.document(command.requestId)
        if (existing != null) {
            require(existing.kind == command.kind && existing.payload == command.payload && existing.total == command.total) { "Identita záznamu již patří jinému obsahu." }
            return@withTransaction existing
        }
        require(command.kind in setOf("UC", "FA", "ZF", "EXP") && command.total in 1..10_000_000_000)
        // The year is taken in Prague time, so each series restarts at the local new year.
        val year = LocalDate.now(ZoneId.of("Europe/Prague")).year
        val key = "${command.kind}-$year"
        // With no counter, next is 1, giving a number like DEMO-FA-<year>-0001 and storing 2 as
        // the next value; numbers above 9999 simply grow past four digits.
        val next = store.counter(key)?.next ?: 1L
        require(next < 1_000_000) { "Ukázková řada je vyčerpaná." }
        val document = LocalDocument(command.requestId, "DEMO-$key-${next.toString().padStart(4, '0')}", command.kind, command.payload, command.total, Instant.now().toString())
        store.counter(Counter(key, next + 1))
        store.document(document)
        store.operation(PendingOperation(command.requestId, document.id, document.payload))
        // A customer is added only if named, not the one-off placeholder name, and not already
        // present under the same name.
        if (customer != null && customer.name.isNotBlank() && customer.name != "Jednorázový zákazník" && store.customers().none { it.name == customer.name }) store.customer(customer)
        store.deleteDraft(draftKind)
        document
    }

    suspend fun stageReal(command: DemoCommand, serverCommand: String, customer: LocalCustomer? = null): LocalDocument = db.withTransaction {
        val store = db.store()
        val existing = store.document(command.requestId)
        if (existing == null) {
            require(command.kind in setOf("UC", "FA", "ZF", "EXP") && command.total in 1..10_000_000_000)
            // The temporary number uses the first eight request id characters uppercased;
            // acknowledge later replaces it with the server's number.
            val identity = command.requestId.take(8).uppercase()
            val document = LocalDocument(command.requestId, "ČEKÁ-$identity", command.kind, command.payload, command.total, Instant.now().toString(), "PENDING")
            store.document(document)
            store.operation(PendingOperation(command.requestId, document.id, serverCommand, "READY"))
            if (customer != null && customer.name.isNotBlank() && customer.name != "Jednorázový zákazník" && store.customers().none { it.name == customer.name }) store.customer(customer)
            return@withTransaction document
        }
        // An existing document without its operation is treated as inconsistent storage and aborts
        // the transaction.
        val operation = store.pending().firstOrNull { it.documentId == existing.id } ?: error("K místnímu dokladu chybí synchronizační operace.")
        // A rejected pending document may be staged again with new content.
        if (existing.syncState == "PENDING" && operation.state == "REJECTED") {
            val updated = existing.copy(kind = command.kind, payload = command.payload, total = command.total, createdAt = Instant.now().toString())
            store.updateDocument(updated)
            store.updateOperation(operation.copy(payload = serverCommand, state = "READY", lastError = null))
            return@withTransaction updated
        }
        // Any other resubmission must match exactly, server command included, so a pending
        // operation never silently changes content.
        require(existing.kind == command.kind && existing.payload == command.payload && existing.total == command.total && operation.payload == serverCommand) { "Tento rozepsaný doklad už čeká na potvrzení s jiným obsahem." }
        existing
    }

    suspend fun acknowledge(operationId: String, result: DalvovanIssueResult, draftKind: String) = db.withTransaction {
        // A result for another id is rejected before anything is written.
        require(result.id == operationId) { "DALVOVAN potvrdil jinou identitu dokladu." }
        val store = db.store()
        val document = store.document(operationId) ?: error("Místní doklad nebyl nalezen.")
        val operation = store.pending().firstOrNull { it.operationId == operationId } ?: error("Synchronizační operace nebyla nalezena.")
        // Server number and total overwrite the local values; a missing EET result leaves an empty
        // state.
        val updated = document.copy(number = result.number, total = result.total, syncState = "SYNCED", eetState = result.eet?.state.orEmpty())
        store.updateDocument(updated)
        // Attempts count successful sends as well as failures.
        store.updateOperation(operation.copy(state = "ACKNOWLEDGED", attempts = operation.attempts + 1, lastError = null))
        store.deleteDraft(draftKind)
        updated
    }

    suspend fun acknowledgeExpense(operationId: String, result: DalvovanExpenseResult) = db.withTransaction {
        require(result.operationId == operationId) { "DALVOVAN potvrdil jinou identitu výdaje." }
        val store = db.store()
        val document = store.document(operationId) ?: error("Místní výdaj nebyl nalezen.")
        require(document.kind == "EXP") { "Potvrzený záznam není výdaj." }
        val operation = store.pending().firstOrNull { it.operationId == operationId } ?: error("Synchronizační operace nebyla nalezena.")
        // The server's number replaces the local placeholder, as for documents.
        store.updateDocument(document.copy(number = result.expenseId, total = result.total, syncState = "SYNCED"))
        store.updateOperation(operation.copy(state = "ACKNOWLEDGED", attempts = operation.attempts + 1, lastError = null))
        store.deleteDraft("EXP")
        // Returns a copy equal to what was just stored.
        document.copy(number = result.expenseId, total = result.total, syncState = "SYNCED")
    }

    suspend fun recordSyncFailure(operationId: String, message: String, retryable: Boolean) = db.withTransaction {
        val store = db.store()
        // Failures for an unknown operation are ignored.
        val operation = store.pending().firstOrNull { it.operationId == operationId } ?: return@withTransaction
        // An acknowledged operation is never downgraded; non-retryable failures become REJECTED,
        // which stageReal allows to be restaged, and the stored message is capped at 500
        // characters.
        if (operation.state != "ACKNOWLEDGED") store.updateOperation(
            operation.copy(
                state = if (retryable) "RETRY" else "REJECTED",
                attempts = operation.attempts + 1,
                lastError = message.take(500)
            )
        )
    }
}
