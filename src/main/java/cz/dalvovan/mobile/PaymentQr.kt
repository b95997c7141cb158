/*
 * Turns a stored document into payment QR content: data reads the document form, spayd builds a
 * SPAYD string with the account normalized by iban, and matrix encodes any string as a QR bit
 * matrix. Demo companies get a plain notice instead of payment data.
 */
package cz.dalvovan.mobile

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.text.Normalizer
import java.util.Locale

object PaymentQr {
    /**
     * Reduces mod 97 one digit at a time, so the accumulator stays below 970 and never overflows
     * however long the string is.
     */
    private fun mod97(digits: String) = digits.fold(0) { acc, c -> (acc * 10 + c.digitToInt()) % 97 }

    fun iban(value: String): String {
        val compact = value.uppercase(Locale.ROOT).replace(Regex("\\s+"), "")
        if (compact.matches(Regex("CZ\\d{22}"))) {
            // IBAN check: the first four characters move to the end, C becomes 12 and Z becomes
            // 35, and the remainder must be 1.
            require(mod97("${compact.substring(4)}1235${compact.substring(2, 4)}") == 1) { "Bankovní účet v ELTARu nemá platný IBAN." }
            return compact
        }
        // Local form prefix-account/bank, e.g. 19-123/0800 gives the BBAN 08000000190000000123
        // after zero padding.
        val local = Regex("(?:(\\d{1,6})-)?(\\d{1,10})/(\\d{4})").matchEntire(compact)
            ?: throw IllegalArgumentException("Doplňte bankovní účet v nastavení webového ELTARu.")
        val bank = local.groupValues[3]
        val prefix = local.groupValues[1].padStart(6, '0')
        val account = local.groupValues[2].padStart(10, '0')
        val bban = bank + prefix + account
        // A remainder of 89 or more leaves a single digit, e.g. 96 gives 2, hence the padding to
        // two digits.
        val checksum = 98 - mod97("${bban}123500")
        return "CZ${checksum.toString().padStart(2, '0')}$bban"
    }

    /**
     * Digits of explicit win; otherwise the last 10 digits of the number are used, so A-12/345
     * gives 12345.
     */
    fun symbol(number: String, explicit: String = ""): String =
        explicit.filter(Char::isDigit).take(10).ifBlank { number.filter(Char::isDigit).takeLast(10) }

    fun spayd(account: String, cents: Long, vs: String, message: String): String {
        require(cents in 1..999_999_999) { "Částka QR platby musí být od 0,01 Kč do 9 999 999,99 Kč." }
        val safeSymbol = vs.filter(Char::isDigit)
        require(safeSymbol.length <= 10) { "Variabilní symbol může mít nejvýše 10 číslic." }
        // Drops diacritics and turns everything but digits, A-Z and space $%+-./: into spaces, so
        // Účet č. 5 becomes UCET C. 5 and no * can split a field.
        val safeMessage = Normalizer.normalize(message, Normalizer.Form.NFD)
            .replace("\\p{M}".toRegex(), "")
            .uppercase(Locale.ROOT)
            .replace(Regex("[^0-9A-Z $%+\\-./:]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(60)
        return buildList {
            add("SPD")
            add("1.0")
            add("ACC:${iban(account)}")
            // 12345 cents gives 123.45 and 5 cents gives 0.05.
            add("AM:${cents / 100}.${(cents % 100).toString().padStart(2, '0')}")
            add("CC:CZK")
            if (safeMessage.isNotBlank()) add("MSG:$safeMessage")
            if (safeSymbol.isNotBlank()) add("X-VS:$safeSymbol")
        }.joinToString("*")
    }

    fun data(record: LocalDocument): String {
        val form = Form.parse(record.payload)
        if (form.demoCompany) return "DALVOVAN DEMO | ${record.number} | ${record.total} HAL | NENI PLATEBNI PRIKAZ"
        val profile = CompanyProfile.parse(form.companySnapshot)
        // A zero total fails the amount check in spayd.
        return spayd(profile.bank, record.total, symbol(record.number), "DOKLAD ${record.number}")
    }

    /**
     * Quiet zone of four modules and error correction level M.
     */
    fun matrix(data: String, size: Int = 640): BitMatrix = QRCodeWriter().encode(
        data, BarcodeFormat.QR_CODE, size, size,
        mapOf(EncodeHintType.MARGIN to 4, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M)
    )
}
