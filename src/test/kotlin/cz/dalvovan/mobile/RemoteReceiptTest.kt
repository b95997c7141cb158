/*
 * Checks that a receipt from the server becomes a local document whose payload parses back into a
 * Form, and that converting it back keeps the same items and flags.
 */
package cz.dalvovan.mobile

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteReceiptTest {
    /**
     * With vat true in the company block, the form's payer flag is expected to be true; the
     * defaultVatRate of 12 is not used for lines that carry no rate.
     */
    private val profile = CompanyProfile.parse("""{"schemaVersion":1,"snapshot":{"company":{"legal":"Firma","vat":true,"defaultVatRate":12}}}""")
    private val receipt = """{"id":"r1","number":"UC-7","type":"UC","date":"2024-03-01","total":-13345,"method":"card",
        "customer":{"name":"Jednorázový zákazník"},"items":[{"name":"Káva","qty":"1","price":12345,"vatRate":12,"stockId":"s1"},
        {"name":"Čaj","price":1000}],"eet":{"state":"accepted"}}"""

    @Test fun serverReceiptIsStoredAsALocalFormAndReadBack() {
        val remote = RemoteReceipt.parse(JSONObject(receipt))
        val local = remote.local(profile)
        // The server's negative total -13345 is stored as 13345, and the bare date 2024-03-01
        // becomes noon UTC on that day.
        assertEquals(LocalDocument("r1", "UC-7", "UC", local.payload, 13345, "2024-03-01T12:00:00Z", "SYNCED", "accepted"), local)
        val form = Form.parse(local.payload)
        // Cents are turned into decimal text, so 12345 becomes 123.45 and 1000 becomes 10; Čaj has
        // no qty or vatRate and is expected to get 1 and 21.
        assertEquals(listOf(Entry("Káva", "1", "123.45", 12, stockId = "s1"), Entry("Čaj", "1", "10", 21)), form.entries)
        assertEquals("once", form.customerMode)
        assertEquals("2024-03-01", form.duzp)
        assertEquals(profile.json, form.companySnapshot)
        assertFalse(form.demoCompany)
        assertTrue(form.payer)
        val back = RemoteReceipt.fromLocal(local)
        assertEquals(remote.items, back.items)
        assertTrue(back.returnStockAvailable && back.canVoid)
        // Any customer name other than Jednorázový zákazník switches the mode from once to named.
        assertEquals("named", Form.parse(remote.copy(customerName = "Jan Novák").local(profile).payload).customerMode)
        assertEquals(listOf(12345L, 1000L), remote.items.map { it.total })
        // A quantity with a decimal comma is accepted, so 1,5 × 1000 cents gives 1500.
        assertEquals(1500, RemoteReceiptItem("x", "1,5", 1000, 21, "").total)
    }
}
