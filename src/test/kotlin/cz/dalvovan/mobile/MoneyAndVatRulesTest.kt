/*
 * Unit tests for the money and VAT rules. Money turns Czech-formatted amounts and quantities into
 * whole cents. FormRules totals forms, takes VAT out of gross prices and normalizes a form before
 * it is issued. Each test builds Form values, often by copying one base form, and either checks a
 * computed number or expects an IllegalArgumentException.
 */
package cz.dalvovan.mobile

import java.time.format.DateTimeParseException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class MoneyAndVatRulesTest {
    /**
     * Only IllegalArgumentException counts here, so an input that fails with another exception
     * type fails the test.
     */
    private fun fails(block: () -> Unit) { assertThrows(IllegalArgumentException::class.java) { block() } }

    @Test fun amountsAndLinesInCents() {
        // A space groups thousands and a comma marks decimals, so "1 234,50" is 1234.50 Kč, or
        // 123450 cents.
        assertEquals(123450, Money.cents("1 234,50"))
        // A line is price times quantity: 12.50 × 1.5 = 18.75, so 1875 cents. A dot is accepted as
        // the decimal mark.
        assertEquals(1875, Money.line("12,50", "1,5"))
        assertEquals(333, Money.line("3.33", "1"))
        // Rejected amounts: a fraction of a cent, zero, negative values, non-numbers and anything
        // above 100000000.00.
        listOf("0,004", "-1", "0", "abc", "100000000.01").forEach { fails { Money.cents(it) } }
        listOf("0", "0,0009", "1000001", "x").forEach { fails { Money.qty(it) } }
        // 2 × 10.50 + 0.5 × 3 = 22.50, so 2250 cents. An "EXP" form uses its single price instead
        // of entries.
        assertEquals(2250, FormRules.total(Form("FA", entries = listOf(Entry("A", "2", "10,50"), Entry("B", "0,5", "3")))))
        assertEquals(24200, FormRules.total(Form("EXP", price = "242")))
        fails { FormRules.total(Form("FA", entries = listOf(Entry(" ", "1", "10")))) }
    }

    @Test fun vatIsExtractedFromGrossOrTakenFromOverride() {
        // VAT comes out of the gross as gross × rate / (100 + rate): 12100 × 21 / 121 = 2100. For
        // 100 × 21 / 121 = 17.36 the result is 17.
        assertEquals(2100, FormRules.vat(12100, 21))
        assertEquals(1200, FormRules.vat(11200, 12))
        assertEquals(17, FormRules.vat(100, 21))
        assertEquals(0, FormRules.vat(12100, 21, reverse = true))
        assertEquals(0, FormRules.vat(5000, 0))
        // An override is used as the VAT in place of the computed value: "12,5" Kč gives 1250
        // cents, whatever the rate.
        assertEquals(1250, FormRules.vat(10000, 21, override = "12,5"))
        // Rejected: rate 15, an override above the gross, an override at rate 0, a negative
        // override and a non-numeric override.
        fails { FormRules.vat(10000, 15) }
        fails { FormRules.vat(10000, 21, override = "200") }
        fails { FormRules.vat(10000, 0, override = "1") }
        fails { FormRules.vat(10000, 21, override = "-1") }
        fails { FormRules.vat(10000, 21, override = "abc") }
    }

    @Test fun expenseVatRowsMustAddUpToThePrice() {
        // A payer's 242 Kč expense split into two 121 Kč rows at 21 %, each with 21 Kč VAT, 4200
        // cents in all.
        val expense = Form("EXP", price = "242", payer = true, documentDetails = true, recordVat = true,
            vatRows = listOf(VatRow("121", 21), VatRow("121", 21)))
        assertEquals(4200, FormRules.expenseVat(expense))
        // One row with an empty amount and VAT "42" covers the whole 121 Kč price.
        assertEquals(4200, FormRules.expenseVat(expense.copy(price = "121", vatRows = listOf(VatRow("", 21, "42")))))
        assertEquals(0, FormRules.expenseVat(expense.copy(payer = false)))
        assertEquals(0, FormRules.expenseVat(expense.copy(recordVat = false)))
        // Rows must add up exactly to the price. An empty-amount row next to another row is also
        // refused.
        fails { FormRules.expenseVat(expense.copy(vatRows = listOf(VatRow("121", 21), VatRow("100", 21)))) }
        fails { FormRules.expenseVat(expense.copy(vatRows = listOf(VatRow("", 21), VatRow("242", 21)))) }
        // A reverse-charge regime is refused unless allowReverse is set, and then it gives zero
        // VAT.
        fails { FormRules.expenseVat(expense.copy(expenseTaxRegime = "reverse")) }
        assertEquals(0, FormRules.expenseVat(expense.copy(expenseTaxRegime = "reverse", allowReverse = true)))
    }

    @Test fun normalizeSetsPaymentContextAndClearsExpenseFields() {
        val invoice = Form("FA", method = "bank", customerMode = "named", customer = "Jan Novák", qty = "3",
            documentNumber = "X-1", supplierDic = "CZ1", entries = listOf(Entry("Práce", "2", "500")))
        // The bank method maps to the "remote" context. qty goes back to "1", and documentNumber
        // and supplierDic are emptied.
        val ready = FormRules.normalize(invoice)
        assertEquals("remote", ready.paymentContext)
        assertEquals("1", ready.qty)
        assertEquals("", ready.documentNumber)
        assertEquals("", ready.supplierDic)
        assertEquals(100000, FormRules.total(ready))
        assertEquals("onsite", FormRules.normalize(invoice.copy(method = "card")).paymentContext)
        // An invoice refuses a one-off customer, a past due date, type "XX", the email
        // "jan@novak", no entries with no price, 101 entries, and the quantity "1,0005" on a stock
        // item.
        fails { FormRules.normalize(invoice.copy(customerMode = "once")) }
        fails { FormRules.normalize(invoice.copy(due = "2000-01-01")) }
        fails { FormRules.normalize(invoice.copy(invoiceType = "XX")) }
        fails { FormRules.normalize(invoice.copy(email = "jan@novak")) }
        fails { FormRules.normalize(invoice.copy(entries = emptyList(), price = "")) }
        fails { FormRules.normalize(invoice.copy(entries = List(101) { Entry("A", "1", "1") })) }
        fails { FormRules.normalize(invoice.copy(entries = listOf(Entry("A", "1,0005", "1", stockId = "s1")))) }
    }

    @Test fun payerRulesForCustomerAddressReverseChargeAndZeroRate() {
        val base = Form("FA", method = "card", customerMode = "named", customer = "Firma s.r.o.", address = "Hlavní 1, Praha",
            payer = true, allowReverse = true, entries = listOf(Entry("Práce", "1", "1000")))
        // A payer's named customer needs an address. Reverse charge needs customerDic. It is
        // switched off without error when allowReverse is false or the form is a one-off "UC"
        // receipt.
        assertFalse(FormRules.normalize(base).reverseCharge)
        fails { FormRules.normalize(base.copy(address = "")) }
        fails { FormRules.normalize(base.copy(reverseCharge = true)) }
        assertTrue(FormRules.normalize(base.copy(reverseCharge = true, customerDic = "CZ12345678")).reverseCharge)
        assertFalse(FormRules.normalize(base.copy(reverseCharge = true, allowReverse = false)).reverseCharge)
        assertFalse(FormRules.normalize(base.copy(kind = "UC", customerMode = "once", reverseCharge = true, customerDic = "CZ1")).reverseCharge)
        // A zero-rate entry needs an exemption mode and a legal basis.
        fails { FormRules.normalize(base.copy(entries = listOf(Entry("Kniha", "1", "100", 0)))) }
        FormRules.normalize(base.copy(entries = listOf(Entry("Kniha", "1", "100", 0, "exempt-no-deduct", "§ 51"))))
        // An empty duzp reaches date parsing and throws DateTimeParseException. Only the "ZF" type
        // accepts it empty.
        assertThrows(DateTimeParseException::class.java) { FormRules.normalize(base.copy(duzp = "")) }
        FormRules.normalize(base.copy(invoiceType = "ZF", duzp = ""))
        fails { FormRules.normalize(base.copy(kind = "UC", customerMode = "once", method = "bank")) }
    }

    @Test fun posSaleAddsTheManualLineAndExpenseChecksCategory() {
        val sale = Form("UC", entries = listOf(Entry("Káva", "1", "50")), price = "20", manualVatRate = 12)
        // With allowGenericName, price becomes an extra "Zboží" entry at manualVatRate: 50 + 20 =
        // 70 Kč, or 7000 cents. Without it, no entry is added.
        val ready = FormRules.normalize(sale, allowGenericName = true)
        assertEquals(listOf("Káva", "Zboží"), ready.entries.map { it.name })
        assertEquals(12, ready.entries[1].vatRate)
        assertEquals(7000, FormRules.total(ready))
        assertEquals(1, FormRules.normalize(sale).entries.size)

        val expense = Form("EXP", name = "Benzín", price = "1500", category = categories[1], documentDetails = true)
        // For this category, normalize turns documentDetails off. Category "jiná", an empty name
        // and method "qr" are refused.
        assertFalse(FormRules.normalize(expense).documentDetails)
        fails { FormRules.normalize(expense.copy(category = "jiná")) }
        fails { FormRules.normalize(expense.copy(name = "")) }
        fails { FormRules.normalize(expense.copy(method = "qr")) }
    }
}
