/*
 * Runs LocalRepository over the real LocalDatabase file. Before each test it closes the
 * process-wide instance and deletes the file, so every test starts empty or from a version 3 file
 * it writes itself. The tests cover the fresh schema version, how a staged document takes the
 * server's number on acknowledge, the outbox count flow, repeated request ids, drafts per kind,
 * and the migration from version 3 to 4 with its old rows kept.
 */
package cz.dalvovan.mobile

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * This must be the file name LocalDatabase opens: setUp deletes it, and the migration test
     * writes its version 3 file under it.
     */
    private val name = "dalvovan-preview.db"

    // LocalDatabase.open keeps one instance per process; each test starts from no open database.
    private fun resetSingleton() {
        val field = LocalDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as LocalDatabase?)?.close()
        field.set(null, null)
    }

    /**
     * The open instance is closed before the file is deleted, so no connection still holds it.
     */
    @Before fun setUp() { resetSingleton(); context.deleteDatabase(name) }
    @After fun tearDown() = resetSingleton()

    private fun repo() = LocalRepository(LocalDatabase.open(context))

    @Test fun freshInstallOpensEmptyAtVersion4() = runBlocking {
        val db = LocalDatabase.open(context)
        val repo = LocalRepository(db)
        assertTrue(repo.receipts().isEmpty() && repo.customers().isEmpty())
        // count is a flow: first takes its current value, and the timeout keeps a flow that never
        // emits from hanging the test.
        assertEquals(0, withTimeout(5_000) { repo.count.first() })
        assertEquals(4, db.openHelper.readableDatabase.version)
    }

    @Test fun stagedDocumentShowsServerNumberOnceAcknowledged() = runBlocking {
        val repo = repo()
        val command = DemoCommand("FA", "{\"note\":\"a\"}", 12_100)
        // Staging stores a PENDING document with a placeholder number, plus an outbox row holding
        // the server payload.
        val staged = repo.stageReal(command, "{\"server\":1}")
        // The placeholder is ČEKÁ- plus the request id's first eight characters upper-cased, so
        // abcdef12-… gives ČEKÁ-ABCDEF12.
        assertEquals("ČEKÁ-" + command.requestId.take(8).uppercase(), staged.number)
        assertEquals("PENDING", staged.syncState)
        // Acknowledging takes the number, total and EET state from the server's result, so its
        // 12_000 replaces the staged 12_100.
        repo.acknowledge(command.requestId, DalvovanIssueResult(command.requestId, "FA-2025-0042", 12_000, false, EetDocumentStatus(false, "NOT_REQUIRED", "", "")), "FA")
        val stored = repo.document(command.requestId)!!
        assertEquals("FA-2025-0042", stored.number)
        assertEquals(12_000L, stored.total)
        assertEquals("SYNCED", stored.syncState)
        assertEquals("NOT_REQUIRED", stored.eetState)
        // The outbox row stays in the table, marked ACKNOWLEDGED rather than deleted.
        assertEquals("ACKNOWLEDGED", LocalDatabase.open(context).store().pending().single().state)
    }

    @Test fun outboxCountRisesWhileWaitingAndFallsWhenAcknowledged() = runBlocking {
        val repo = repo()
        val counts = Channel<Int>(Channel.UNLIMITED)
        // distinctUntilChanged passes one value per change, and the unlimited channel never
        // suspends the collector, so each receive below sees the next count in order.
        val collector = launch { repo.count.distinctUntilChanged().collect { counts.send(it) } }
        // The first value is 0, from the empty outbox.
        assertEquals(0, withTimeout(5_000) { counts.receive() })
        val command = DemoCommand("UC", "{}", 500)
        repo.stageReal(command, "{}")
        assertEquals(1, withTimeout(5_000) { counts.receive() })
        repo.acknowledge(command.requestId, DalvovanIssueResult(command.requestId, "UC-1", 500, false), "UC")
        assertEquals(0, withTimeout(5_000) { counts.receive() })
        collector.cancel()
    }

    @Test fun repeatedRequestIdReturnsStoredDocument() = runBlocking {
        val repo = repo()
        val command = DemoCommand("UC", "{\"lines\":1}", 990)
        val first = repo.issue(command)
        // Issuing the same command again returns the stored document instead of numbering a second
        // receipt.
        assertEquals(first, repo.issue(command))
        assertEquals(1, repo.receipts().size)
        // The same identity with other content is refused instead of numbered again.
        assertTrue(runCatching { repo.issue(command.copy(total = 991)) }.isFailure)
        assertEquals(first.number, repo.receipts().single().number)
    }

    @Test fun draftSavedForKindIsRestored() = runBlocking {
        val repo = repo()
        repo.saveDraft("FA", "{\"customer\":\"Nováková\"}")
        assertEquals("{\"customer\":\"Nováková\"}", repo.draft("FA"))
        // Drafts are keyed by kind, so FA's draft is not UC's.
        assertNull(repo.draft("UC"))
    }

    @Test fun version3FileOpensThroughMigration3To4WithItsRows() = runBlocking {
        val file = context.getDatabasePath(name).apply { parentFile?.mkdirs() }
        // Writes the version 3 schema by hand, in which local_documents has no eetState column.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("CREATE TABLE local_counters (scope TEXT NOT NULL, next INTEGER NOT NULL, PRIMARY KEY(scope))")
            old.execSQL("CREATE TABLE local_outbox (operationId TEXT NOT NULL, documentId TEXT NOT NULL, payload TEXT NOT NULL, state TEXT NOT NULL, attempts INTEGER NOT NULL, lastError TEXT, PRIMARY KEY(operationId))")
            old.execSQL("CREATE TABLE local_drafts (kind TEXT NOT NULL, payload TEXT NOT NULL, updatedAt TEXT NOT NULL, PRIMARY KEY(kind))")
            old.execSQL("CREATE TABLE local_customers (id TEXT NOT NULL, name TEXT NOT NULL, ico TEXT NOT NULL, dic TEXT NOT NULL, address TEXT NOT NULL, email TEXT NOT NULL, PRIMARY KEY(id))")
            old.execSQL("CREATE TABLE local_documents (id TEXT NOT NULL, number TEXT NOT NULL, kind TEXT NOT NULL, payload TEXT NOT NULL, total INTEGER NOT NULL, createdAt TEXT NOT NULL, syncState TEXT NOT NULL DEFAULT 'DEMO_LOCAL', PRIMARY KEY(id))")
            old.execSQL("INSERT INTO local_documents (id, number, kind, payload, total, createdAt, syncState) VALUES (?, ?, ?, ?, ?, ?, ?)", arrayOf("doc-1", "ČEKÁ-DOC1", "UC", "{}", 250, "2024-05-01T10:00:00Z", "PENDING"))
            old.execSQL("INSERT INTO local_outbox VALUES (?, ?, ?, ?, ?, ?)", arrayOf("doc-1", "doc-1", "{\"server\":1}", "RETRY", 2, "timeout"))
            old.execSQL("INSERT INTO local_customers VALUES (?, ?, ?, ?, ?, ?)", arrayOf("c-1", "Jan Novák", "12345678", "", "Brno", ""))
            old.execSQL("INSERT INTO local_drafts VALUES (?, ?, ?)", arrayOf("FA", "{\"draft\":1}", "2024-05-01T09:00:00Z"))
            // Setting the file's version to 3 makes Room open it through the 3-to-4 migration
            // instead of creating it anew.
            old.version = 3
        }
        val repo = repo()
        val document = repo.document("doc-1")!!
        assertEquals("PENDING", document.syncState)
        // The migration gives old rows an empty EET state.
        assertEquals("", document.eetState)
        assertEquals("Jan Novák", repo.customers().single().name)
        assertEquals("{\"draft\":1}", repo.draft("FA"))
        // The RETRY row counts as retryable, and the second item of each pair is its document.
        assertEquals(listOf("doc-1"), repo.retryablePending().map { it.second.id })
        // RETRY is not ACKNOWLEDGED, so the outbox count starts at 1.
        assertEquals(1, withTimeout(5_000) { repo.count.first() })
        assertEquals(4, LocalDatabase.open(context).openHelper.readableDatabase.version)
    }
}
