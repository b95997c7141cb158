/*
 * Runs the real DalvovanApi against a StubServer freshly seeded for each test. It covers the
 * result of a repeated command and the messages for an unreachable host and for a call made before
 * login.
 */
package cz.dalvovan.mobile

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the API client decides that no page reaches: a repeated operation's result, and the errors it makes itself. */
@RunWith(RobolectricTestRunner::class)
class DalvovanApiTest {
    private val server = startServer()
    private val api = DalvovanApi()

    @After fun stop() = server.stop()

    @Test fun repeatedOperationAnswersItsFirstResult() = runBlocking {
        // The login's bootstrap passes through CompanyProfileStore to give the profile that fills
        // the receipt and expense forms.
        val p = CompanyProfileStore(ApplicationProvider.getApplicationContext()).acceptBootstrap(api.login(SEED_EMAIL, SEED_PASSWORD).bootstrap)
        val receipt = MobileIssueCommand.from(FormRules.normalize(p.fresh("UC").copy(entries = listOf(Entry("Espresso", "2", "55", 12)))))
        val issued = api.issueDocument(receipt)
        // Sending the same command again yields the first result, marked repeated, not a second
        // document.
        assertEquals(issued.copy(repeated = true), api.issueDocument(receipt))
        val expense = MobileExpenseCommand.from(FormRules.normalize(p.fresh("EXP").copy(name = "Nafta", price = "1 210", category = "cat-fuel")))
        val created = api.createExpense(expense)
        assertEquals(created.copy(repeated = true), api.createExpense(expense))
    }

    @Test fun missingSessionAndUnknownHostHaveTheirOwnMessages() {
        // The .invalid domain is reserved and never resolves, so login fails on the host lookup,
        // and the error is marked retryable.
        val unknown = runCatching { runBlocking { DalvovanApi("https://unreachable.invalid/api").login(SEED_EMAIL, SEED_PASSWORD) } }
            .exceptionOrNull() as DalvovanApiException
        assertEquals("DALVOVAN není dostupný. Zkontrolujte připojení k internetu." to true, unknown.message to unknown.retryable)
        // This api never logged in, so jobs fails with the sign-in message.
        assertEquals("Nejprve se přihlaste.", runCatching { runBlocking { api.jobs() } }.exceptionOrNull()?.message)
    }
}
