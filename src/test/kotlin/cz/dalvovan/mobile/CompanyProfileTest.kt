/*
 * Checks CompanyProfile against one fixed bootstrap snapshot: what parse refuses, which company
 * fields it derives, which stock and catalog rows become sellable, and how a profile fills a Form
 * through bind, bindDraft and fresh. Each variant comes from changed, which edits the company
 * object of a fresh copy, so the base json stays the same for every assertion.
 */
package cz.dalvovan.mobile

import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CompanyProfileTest {
    private val company = """{"legal":"Dílna s.r.o.","brand":"","ico":"123","address":"Hlavní 1","zip":"11000","city":"Praha",
        "vat":true,"allowReverseCharge":true,"defaultVatRate":12,"dueDays":7,"bank":"19-2000145399/0800","registryType":"trade"}"""
    private val json = """{"schemaVersion":1,"snapshot":{"plan":"plus","company":$company,
        "expenseCategories":[{"id":"c1","name":"Materiál"},{"id":"c2","name":"Skryté","hidden":true},{"id":"c3","name":"Služby"}],
        "stock":[{"id":"s1","name":"Šroub","price":250,"code":"ABC1"},{"id":"s2","name":"Skrytý","price":100,"hidden":true},{"id":"s3","name":"Zdarma","price":0}],
        "catalog":[{"id":"k1","name":"Šroub katalog","price":300,"stockId":"s1","code":"abc1"},{"id":"k2","name":"Montáž","price":50000,"vatRate":21,"code":"M1"},
          {"id":"k3","name":"Staré","price":100,"stockId":"s9"}]}}"""

    private fun changed(change: JSONObject.() -> Unit) = JSONObject(json).apply { getJSONObject("snapshot").getJSONObject("company").change() }.toString()

    @Test fun parseChecksVersionVatRateDueDaysAndName() {
        assertEquals("Dílna s.r.o.", CompanyProfile.parse("""{"bootstrap":$json}""").legal)
        assertThrows(IllegalArgumentException::class.java) { CompanyProfile.parse(JSONObject(json).put("schemaVersion", 2).toString()) }
        // The base values 12 and 7 pass, while a default VAT rate of 15 and due days of 10 are
        // refused.
        assertThrows(IllegalArgumentException::class.java) { CompanyProfile.parse(changed { put("defaultVatRate", 15) }) }
        assertThrows(IllegalArgumentException::class.java) { CompanyProfile.parse(changed { put("dueDays", 10) }) }
        assertThrows(IllegalArgumentException::class.java) { CompanyProfile.parse(changed { put("legal", " ") }) }
        val signedOut = CompanyProfile.signedOut()
        assertFalse(signedOut.jobsEnabled)
        assertTrue(signedOut.categories.isEmpty())
    }

    @Test fun companyFieldsAndFlags() {
        val profile = CompanyProfile.parse(json)
        assertEquals("Dílna s.r.o.", profile.brand)
        // brand is blank in the snapshot, so it falls back to legal. address joins address, zip
        // and city with commas.
        assertEquals("Hlavní 1, 11000, Praha", profile.address)
        assertEquals("Zapsán v živnostenském rejstříku", profile.registryNote)
        assertTrue(profile.payer && profile.reverse && profile.codes)
        // allowReverseCharge stays true here, yet vat false turns reverse off.
        assertFalse(CompanyProfile.parse(changed { put("vat", false) }).reverse)
        assertEquals(listOf("c1" to "Materiál", "c3" to "Služby"), profile.categories)
    }

    @Test fun sellableItemsPutStockFirstAndDropLinkedOrUnsellableRows() {
        val profile = CompanyProfile.parse(json)
        // s2 is hidden and s3 costs 0, so only s1 stays from stock. k1 is linked to stock and k3
        // to the missing s9, so only k2 stays from the catalog. s1 has no rate of its own and
        // takes the default 12.
        assertEquals(listOf("s1", "k2"), profile.sellableItems.map { it.id })
        assertEquals(12, profile.sellableItems.first().rate)
        assertEquals(listOf("k1", "k2"), profile.catalogItems.map { it.id })
        // Codes match after trimming and regardless of case. abc1 belongs to both s1 and k1, and
        // the stock row wins.
        assertEquals("s1", profile.productByCode(" abc1 ")?.id)
        assertEquals("k2", profile.productByCode("m1")?.id)
        assertNull(profile.productByCode(""))
        // With the company's stock flag false, s1 drops out and k1, linked to it, goes too.
        val noStock = CompanyProfile.parse(changed { put("stock", false) })
        assertEquals(listOf("k2"), noStock.sellableItems.map { it.id })
    }

    @Test fun bindFillsTheFormFromTheProfile() {
        val profile = CompanyProfile.parse(json)
        val bound = profile.bind(Form("FA", reverseCharge = true, manualVatRate = 0))
        assertTrue(bound.payer && bound.allowReverse && bound.reverseCharge && bound.codesEnabled)
        assertEquals(12, bound.defaultVatRate)
        // A manual rate of 0 is replaced by the default 12, while reverseCharge true survives
        // because the company allows it.
        assertEquals(12, bound.manualVatRate)
        assertEquals(profile.json, bound.companySnapshot)
        assertFalse(bound.demoCompany)
        assertFalse(CompanyProfile.parse(changed { put("allowReverseCharge", false) }).bind(Form("FA", reverseCharge = true)).reverseCharge)

        // bindDraft maps the category name Služby to its id c3 and blanks any stockId, such as
        // gone, that names no stock row.
        val draft = profile.bindDraft(Form("EXP", category = "Služby", entries = listOf(Entry("a", "1", "1", stockId = "s1"), Entry("b", "1", "1", stockId = "gone"))))
        assertEquals("c3", draft.category)
        assertEquals(listOf("s1", ""), draft.entries.map { it.stockId })
        // The hidden category c2 is replaced by the first visible one, c1.
        assertEquals("c1", profile.bindDraft(Form("EXP", category = "c2")).category)

        val fresh = profile.fresh("FA")
        // fresh sets due to the date plus the company's 7 due days and picks the first visible
        // category.
        assertEquals(LocalDate.parse(fresh.date).plusDays(7).toString(), fresh.due)
        assertEquals("c1", fresh.category)
    }
}
