/*
 * Unit tests for PaymentQr: building and checking a Czech IBAN, writing the SPAYD payment string
 * for a QR code, and choosing the variable symbol.
 */
package cz.dalvovan.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PaymentQrTest {
    private val account = "19-2000145399/0800"
    private val iban = "CZ6508000000192000145399"

    @Test fun ibanIsBuiltFromLocalAccountAndCheckedWhenGiven() {
        // From "prefix-number/bank", the IBAN is CZ, two check digits, the bank code, then the
        // prefix and the number zero-padded to six and ten digits. Spaces and lower case are
        // accepted. A wrong check digit, a missing bank code or empty input throws.
        assertEquals(iban, PaymentQr.iban(account))
        assertEquals("CZ1801000000000123456789", PaymentQr.iban("123456789/0100"))
        assertEquals(iban, PaymentQr.iban("cz65 0800 0000 1920 0014 5399"))
        assertThrows(IllegalArgumentException::class.java) { PaymentQr.iban("CZ6608000000192000145399") }
        assertThrows(IllegalArgumentException::class.java) { PaymentQr.iban("2000145399") }
        assertThrows(IllegalArgumentException::class.java) { PaymentQr.iban("") }
    }

    @Test fun spaydCarriesAmountMessageAndSymbol() {
        assertEquals(
            "SPD*1.0*ACC:$iban*AM:123.05*CC:CZK*MSG:DOKLAD C. 5 ZLUTY KUN*X-VS:2024000005",
            PaymentQr.spayd(account, 12305, "2024000005", "Doklad č. 5 * žlutý  kůň"),
        )
        assertEquals("SPD*1.0*ACC:$iban*AM:0.05*CC:CZK", PaymentQr.spayd(account, 5, "", " * "))
        // MSG is capped at 60 characters. Amounts of 0 or 1_000_000_000 cents and symbols of 11
        // digits are refused.
        assertEquals(60, PaymentQr.spayd(account, 100, "", "X".repeat(80)).substringAfter("MSG:").length)
        assertThrows(IllegalArgumentException::class.java) { PaymentQr.spayd(account, 0, "", "") }
        assertThrows(IllegalArgumentException::class.java) { PaymentQr.spayd(account, 1_000_000_000, "", "") }
        assertThrows(IllegalArgumentException::class.java) { PaymentQr.spayd(account, 100, "12345678901", "") }
    }

    @Test fun variableSymbolPrefersExplicitDigitsElseLastTenOfNumber() {
        // The number's digits are used, keeping only the last ten: 14 digits give "0000000123". A
        // given symbol wins only if it contains digits.
        assertEquals("20240012", PaymentQr.symbol("FA-2024/0012"))
        assertEquals("0000000123", PaymentQr.symbol("UC-20240000000123"))
        assertEquals("123", PaymentQr.symbol("FA-2024/0012", "VS 123"))
        assertEquals("20240012", PaymentQr.symbol("FA-2024/0012", "bez čísla"))
    }
}
