/*
 * Checks how DalvovanBootstrap.from merges the me text (user and company) with the state text
 * (data) into a snapshot that CompanyProfile.parse accepts, and which inputs it refuses.
 */
package cz.dalvovan.mobile

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DalvovanBootstrapTest {
    private val me = """{"user":{"id":"u1","name":"Jana","email":"jana@example.cz","role":"owner"},
        "company":{"legal":"Me Legal","brand":"Me Brand","ico":"999","city":"Brno"}}"""
    private val state = """{"data":{"company":{"legal":"State Legal","ico":"","vat":true,"defaultVatRate":12},"profile":{"name":"Pokladní"},
        "customers":[{"id":"k1","name":"Odběratel","secret":"x","dic":null}],"stock":[{"id":"s1","name":"A","price":100,"extra":1}],
        "expenseCategories":[]}}"""

    @Test fun stateWinsAndMeFillsBlanksIntoAProfileTheAppAccepts() {
        // State's company wins where it has a value: legal comes from state, while the blank ico
        // and the missing brand and city come from me.
        val text = DalvovanBootstrap.from(me, state)
        val snapshot = JSONObject(text).getJSONObject("snapshot")
        val profile = CompanyProfile.parse(text)
        assertEquals("State Legal", profile.legal)
        assertEquals("Me Brand", profile.brand)
        assertEquals("999", profile.ico)
        // Only the city is known, so the address is just Brno.
        assertEquals("Brno", profile.address)
        assertEquals(12, profile.defaultVatRate)
        // Neither input gives due days, so they come out as 14, and codes is off.
        assertEquals(14L, profile.dueDays)
        assertFalse(profile.codes)
        assertEquals("Pokladní", profile.worker)
        // The snapshot's profile takes the worker name from state, and the email and id from me's
        // user.
        assertEquals("jana@example.cz", snapshot.getJSONObject("profile").getString("email"))
        assertEquals("u1", snapshot.getJSONObject("profile").getString("id"))
        // Customers keep only their known fields: secret is dropped and a null dic becomes empty.
        assertEquals(listOf(LocalCustomer("k1", "Odběratel", "", "", "", "")), profile.customers)
        assertEquals("""{"id":"s1","name":"A","price":100}""", snapshot.getJSONArray("stock").getJSONObject(0).toString())
        // An empty expenseCategories list stays empty instead of taking the default list.
        assertEquals(emptyList<Pair<String, String>>(), profile.categories)
    }

    @Test fun missingCategoriesFallBackToTheDefaultList() {
        val bare = DalvovanBootstrap.from(me, """{"data":{}}""")
        val profile = CompanyProfile.parse(bare)
        assertEquals("Me Legal", profile.legal)
        // With no expenseCategories in state, the categories list is used with ids category-0,
        // category-1 and so on, and plan defaults to base.
        assertEquals(categories.mapIndexed { index, name -> "category-$index" to name }, profile.categories)
        assertEquals("base", JSONObject(bare).getJSONObject("snapshot").getString("plan"))
    }

    @Test fun refusesPendingLegalAccountantsUnfinishedSetupAndNamelessCompany() {
        val pending = JSONObject(me).put("pendingLegal", org.json.JSONArray().put("terms")).toString()
        // A non-empty pendingLegal list, an accountant role and null data are all refused with
        // DalvovanApiException.
        assertThrows(DalvovanApiException::class.java) { DalvovanBootstrap.from(pending, state) }
        val accountant = JSONObject(me).apply { getJSONObject("user").put("role", "accountant") }.toString()
        assertThrows(DalvovanApiException::class.java) { DalvovanBootstrap.from(accountant, state) }
        assertThrows(DalvovanApiException::class.java) { DalvovanBootstrap.from(me, """{"data":null}""") }
        val nameless = JSONObject(me).apply { getJSONObject("company").put("legal", "") }.toString()
        // An empty legal name in both inputs is refused with IllegalArgumentException, not
        // DalvovanApiException.
        assertThrows(IllegalArgumentException::class.java) { DalvovanBootstrap.from(nameless, """{"data":{}}""") }
    }
}
