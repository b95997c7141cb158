// Part of the business-server stand-in: writes a document's PDF (a hand-made PDF 1.4 in Helvetica) and
// records e-mails sent through the server as .eml files with the .pdf beside them in target/stub-mail/.
package cz.dalvovan.stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigDecimal
import java.text.Normalizer
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import org.json.JSONObject

internal object StubPdf {
    private val titles = mapOf("UC" to "Účtenka", "FA" to "Faktura – daňový doklad", "ZF" to "Zálohová faktura", "OD" to "Opravný daňový doklad")
    private val methods = mapOf("cash" to "hotově", "card" to "kartou", "qr" to "QR platba", "bank" to "převodem")

    private fun kc(cents: Long) = BigDecimal(cents).movePointLeft(2).toPlainString().replace('.', ',') + " Kč"

    /** Lines starting with '#' are printed bold and larger. */
    fun document(doc: JSONObject, company: JSONObject): ByteArray {
        val lines = mutableListOf("#${titles[doc.s("type")] ?: "Doklad"} ${doc.s("number")}", "",
            company.s("legal"), listOf(company.s("address"), company.s("zip"), company.s("city")).filter { it.isNotBlank() }.joinToString(", "),
            "IČO ${company.s("ico")}  DIČ ${company.s("dic")}", "Účet: ${company.s("bank")}", "")
        fun add(label: String, value: String?) { if (!value.isNullOrBlank()) lines += label + value }
        lines += "Datum vystavení: ${doc.s("date")}" + doc.s("duzp").let { if (it.isBlank()) "" else "   DUZP: $it" } + if (doc.s("type") == "UC") "" else "   Splatnost: ${doc.s("due")}"
        add("Způsob úhrady: ", methods[doc.s("method")] ?: doc.s("method"))
        doc.optJSONObject("customer")?.let { c ->
            add("Odběratel: ", c.s("name"))
            add("   ", c.s("address"))
            add("   ", listOf("IČO " to c.s("ico"), "DIČ " to c.s("dic")).filter { it.second.isNotBlank() }.joinToString("  ") { it.first + it.second })
        }
        add("Opravuje doklad ", doc.s("originalNumber").ifBlank { null }?.let { "$it: ${doc.s("reason")}" })
        lines += listOf("", "#Položky")
        val items = doc.optJSONArray("items").list
        items.forEach { lines += "${it.s("name")}   ${it.s("qty")} × ${kc(it.optLong("price"))} = ${kc(it.optLong("total"))}   DPH ${it.optInt("vatRate")} %" }
        if (company.b("vat")) {
            lines += listOf("", "Rekapitulace DPH")
            items.groupBy { it.optInt("vatRate") }.toSortedMap().forEach { (rate, rows) ->
                val vat = rows.sumOf { it.optLong("vat") }
                lines += "   $rate %: základ ${kc(rows.sumOf { it.optLong("total") } - vat)}, DPH ${kc(vat)}"
            }
            if (doc.s("taxRegime") == "reverse") lines += "Daň odvede zákazník (přenesená daňová povinnost)."
        }
        lines += listOf("", "#Celkem: ${kc(doc.optLong("total"))}")
        add("EET: ", doc.optJSONObject("eet")?.s("pok"))
        add("Poznámka: ", doc.s("note"))
        return pdf(lines)
    }

    private fun pdf(lines: List<String>): ByteArray {
        val out = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun obj(head: String, stream: ByteArray? = null) {
            offsets += out.size()
            out.write("${offsets.size} 0 obj\n$head\n".toByteArray(Charsets.ISO_8859_1))
            if (stream != null) { out.write("stream\n".toByteArray()); out.write(stream); out.write("\nendstream\n".toByteArray()) }
            out.write("endobj\n".toByteArray())
        }
        val pages = lines.chunked(52)
        out.write("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n".toByteArray(Charsets.ISO_8859_1))
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${5 + 2 * it} 0 R" }}] /Count ${pages.size} >>")
        obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
        obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>")
        pages.forEachIndexed { index, page ->
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents ${6 + 2 * index} 0 R >>")
            val text = ByteArrayOutputStream()
            text.write("BT 15 TL 50 800 Td\n".toByteArray())
            page.forEach { line ->
                text.write((if (line.startsWith("#")) "/F2 13 Tf (" else "/F1 10 Tf (").toByteArray())
                text.write(winAnsi(line.removePrefix("#")))
                text.write(") Tj T*\n".toByteArray())
            }
            text.write("ET".toByteArray())
            obj("<< /Length ${text.size()} >>", text.toByteArray())
        }
        val xref = out.size()
        out.write(("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n" + offsets.joinToString("") { "%010d 00000 n \n".format(it) } +
            "trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n").toByteArray())
        return out.toByteArray()
    }

    /** Windows-1252 bytes for a PDF string; letters it lacks (č, ř, ě, ů…) lose their accent. */
    private fun winAnsi(text: String): ByteArray {
        val encoder = charset("windows-1252").newEncoder()
        val out = ByteArrayOutputStream()
        text.forEach { ch ->
            val c = if (encoder.canEncode(ch)) ch else Normalizer.normalize(ch.toString(), Normalizer.Form.NFD)[0].takeIf(encoder::canEncode) ?: '?'
            if (c in "()\\") out.write('\\'.code)
            out.write(c.toString().toByteArray(charset("windows-1252")))
        }
        return out.toByteArray()
    }

    /** POST /documents/email: keeps the message as <time>-<number>.eml and the attachment as <time>-<number>.pdf. */
    fun mail(command: JSONObject, dir: File, company: JSONObject, doc: (String) -> JSONObject): JSONObject {
        val to = command.s("recipient").trim()
        if (!to.matches(Regex("^\\S+@\\S+\\.\\S+$"))) throw StubError(400, "Zkontrolujte e-mail zákazníka.")
        val document = doc(command.s("documentId"))
        val pdf = Base64.getDecoder().decode(command.s("pdfBase64"))
        if (!String(pdf.copyOf(5), Charsets.ISO_8859_1).startsWith("%PDF-")) throw StubError(400, "Příloha není PDF.")
        val base = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS").format(ZonedDateTime.now()) + "-" + document.s("number")
        dir.mkdirs()
        File(dir, "$base.pdf").writeBytes(pdf)
        val subject = "=?UTF-8?B?" + Base64.getEncoder().encodeToString(command.s("subject").toByteArray()) + "?="
        File(dir, "$base.eml").writeText(
            "From: ${company.s("email")}\r\nTo: $to\r\nSubject: $subject\r\nDate: ${DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now())}\r\n" +
                "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"stub\"\r\n\r\n--stub\r\nContent-Type: text/plain; charset=utf-8\r\n" +
                "Content-Transfer-Encoding: 8bit\r\n\r\n${command.s("message")}\r\n--stub\r\nContent-Type: application/pdf; name=\"$base.pdf\"\r\n" +
                "Content-Disposition: attachment; filename=\"${document.s("number")}.pdf\"\r\nContent-Transfer-Encoding: base64\r\n\r\n" +
                Base64.getMimeEncoder().encodeToString(pdf) + "\r\n--stub--\r\n",
        )
        return JSONObject().put("ok", true).put("sent", true).put("file", "$base.eml")
    }
}
