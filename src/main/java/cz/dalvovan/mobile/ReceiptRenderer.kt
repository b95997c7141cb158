/*
 * Draws a receipt, or a printer test page, as a black-on-white bitmap sized for thermal paper.
 * render takes composed content from ReceiptComposer and lays it out top to bottom through a Page:
 * header, item lines, total, payment method, an optional QR code and an optional footer. Page
 * keeps a running y cursor and enlarges its backing bitmap before anything would be drawn past the
 * bottom. finish must be the last call on a Page, because it crops the result and recycles the
 * working bitmap.
 */
package cz.dalvovan.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import java.math.BigDecimal
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object ReceiptRenderer {
    private val zone = ZoneId.of("Europe/Prague")
    private val timeFormat = DateTimeFormatter.ofPattern("d. M. yyyy HH:mm", Locale.forLanguageTag("cs-CZ"))

    fun render(record: LocalDocument, settings: ReceiptPrinterSettings): Bitmap {
        val content = ReceiptComposer.content(record)
        // A paper width of exactly 80 gives a 576 px page, and every other value gives 384 px.
        val page = Page(if (settings.paperWidth == 80) 576 else 384)
        page.centerWrapped(content.profile.legal, 34f, bold = true)
        if (content.profile.address.isNotBlank()) page.centerWrapped(content.profile.address, 23f)
        // IČO and DIČ are each included only when non-blank and are joined with " · ". If both are
        // blank the joined text is empty, and centerWrapped draws nothing.
        page.centerWrapped(listOfNotNull(content.profile.ico.takeIf { it.isNotBlank() }?.let { "IČO $it" }, content.profile.dic.takeIf { it.isNotBlank() }?.let { "DIČ $it" }).joinToString(" · "), 22f)
        page.gap(10)
        page.centerWrapped("Provozovna ${settings.outlet} · Pokladna ${settings.register}", 22f)
        page.centerWrapped("Doklad ${record.number}", 25f, bold = true)
        // Falls back to the document's own date text when the timestamp can't be parsed
        page.centerWrapped(runCatching { Instant.parse(record.createdAt).atZone(zone).format(timeFormat) }.getOrDefault(content.form.date), 21f)
        page.divider()
        content.form.items().forEach { item ->
            page.wrapped(item.name, 24f, bold = true)
            // The quantity is shown with a decimal comma, for example "1.5" becomes "1,5". The
            // line total goes right-aligned on the last wrapped line of the left text.
            page.columns("${quantity(item.qty)} × ${money(Money.cents(item.price))}", money(item.total()), 22f)
            page.gap(7)
        }
        page.divider()
        // money reads its argument as hundredths of a crown.
        page.columns("CELKEM", money(record.total), 32f, bold = true)
        page.columns("Způsob úhrady", paymentLabel(content.form.method), 22f)
        content.paymentQr?.let {
            page.gap(14)
            // The QR side is 230 px on the 576 px page and 190 px on the 384 px page.
            page.qr(it, if (settings.paperWidth == 80) 230 else 190)
            page.centerWrapped("QR platba", 21f, bold = true)
        }
        content.eetFooter?.let { page.divider(); page.centerWrapped(it, 22f, bold = true) }
        page.gap(18)
        return page.finish()
    }

    fun testPage(company: CompanyProfile, settings: ReceiptPrinterSettings): Bitmap {
        val page = Page(if (settings.paperWidth == 80) 576 else 384)
        page.centerWrapped(company.legal, 31f, bold = true)
        page.divider(); page.centerWrapped("TEST TISKÁRNY", 29f, bold = true); page.centerWrapped("${settings.paperWidth} mm · ${transportLabel(settings.transport)}", 22f); page.centerWrapped("Provozovna ${settings.outlet} · Pokladna ${settings.register}", 22f)
        page.gap(18)
        return page.finish()
    }

    /**
     * Any method other than "card" or "qr", including unknown strings, is labelled as cash.
     */
    private fun paymentLabel(method: String) = when (method) { "card" -> "Kartou"; "qr" -> "QR platba"; else -> "Hotově" }

    private fun transportLabel(value: String) = when (value) { "bluetooth" -> "Bluetooth"; "network" -> "Síť"; "usb" -> "USB"; else -> "nenastaveno" }

    private class Page(private val width: Int) {
        /**
         * The margin is 28 px on the 576 px page and 18 px on the 384 px page.
         */
        private val margin = if (width >= 500) 28f else 18f
        /**
         * The canvas starts 5000 px tall and grows (fit) before anything is drawn below it, so
         * finish() returns the whole receipt however long it is.
         */
        private var bitmap = Bitmap.createBitmap(width, 5000, Bitmap.Config.ARGB_8888)
        private var canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
        private var y = 24f

        fun gap(value: Int) { y += value }
        /**
         * Each divider advances the cursor by 22 px in total: 8 px above the 2 px line and 14 px
         * below it.
         */
        fun divider() { y += 8f; fit(y + 2f); paint.strokeWidth = 2f; canvas.drawLine(margin, y, width - margin, y, paint); y += 14f }
        /**
         * Blank text draws nothing here. wrapped instead draws one empty line for blank text and
         * still advances y. The baseline is y - ascent, because ascent is negative, so glyph tops
         * sit at y.
         */
        fun centerWrapped(text: String, size: Float, bold: Boolean = false) { if (text.isBlank()) return; wrap(text, size, bold).forEach { configure(size, bold); fit(y + lineHeight()); canvas.drawText(it, width / 2f, y - paint.ascent(), centered()); y += lineHeight() } }
        fun wrapped(text: String, size: Float, bold: Boolean = false) { wrap(text, size, bold).forEach { configure(size, bold); fit(y + lineHeight()); canvas.drawText(it, margin, y - paint.ascent(), paint); y += lineHeight() } }
        /**
         * configure runs before measureText so the right text is measured at the drawing size.
         * Example: width 576, margin 28 and right text 150 px leave the left text 576-56-150-14 =
         * 356 px to wrap in. The result is never below 90 px.
         */
        fun columns(left: String, right: String, size: Float, bold: Boolean = false) { configure(size, bold); val rightWidth = paint.measureText(right); val lines = wrap(left, size, bold, (width - margin * 2 - rightWidth - 14).coerceAtLeast(90f)); lines.forEachIndexed { index, line -> fit(y + lineHeight()); canvas.drawText(line, margin, y - paint.ascent(), paint); if (index == lines.lastIndex) canvas.drawText(right, width - margin - rightWidth, y - paint.ascent(), paint); y += lineHeight() } }
        fun qr(data: String, size: Int) {
            val matrix = PaymentQr.matrix(data, size)
            val image = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            // The pixel array is row-major, so index 600 at size 230 maps to x = 140, y = 2.
            val pixels = IntArray(size * size) { index -> if (matrix[index % size, index / size]) Color.BLACK else Color.WHITE }
            image.setPixels(pixels, 0, size, 0, 0, size, size)
            fit(y + size); canvas.drawBitmap(image, (width - size) / 2f, y, null)
            y += size + 7
            image.recycle()
        }
        /**
         * The height is y + 12, clamped to between 1 and the current bitmap height. The working
         * bitmap is recycled afterwards, so the Page can't be drawn on again.
         */
        fun finish(): Bitmap { val finalHeight = (y + 12).toInt().coerceIn(1, bitmap.height); return Bitmap.createBitmap(bitmap, 0, 0, width, finalHeight).also { bitmap.recycle() } }
        /** Before drawing down to bottom, copies the page onto a canvas twice as tall (or tall enough). */
        private fun fit(bottom: Float) {
            if (bottom <= bitmap.height) return
            // Example: at height 5000, bottom 5100 grows the page to 10000, while bottom 12000
            // grows it to 12001.
            val grown = Bitmap.createBitmap(width, maxOf(bitmap.height * 2, bottom.toInt() + 1), Bitmap.Config.ARGB_8888)
            // The new canvas is cleared to white first so the added area isn't transparent. The
            // old content is then copied at the origin.
            canvas = Canvas(grown).apply { drawColor(Color.WHITE); drawBitmap(bitmap, 0f, 0f, null) }
            bitmap.recycle(); bitmap = grown
        }
        private fun configure(size: Float, bold: Boolean) { paint.textSize = size; paint.typeface = Typeface.create(Typeface.MONOSPACE, if (bold) Typeface.BOLD else Typeface.NORMAL); paint.textAlign = Paint.Align.LEFT }
        private fun centered() = Paint(paint).apply { textAlign = Paint.Align.CENTER }
        /**
         * Example: at size 22 the line height is at least 25.3 px.
         */
        private fun lineHeight() = paint.fontSpacing.coerceAtLeast(paint.textSize * 1.15f)
        // Greedy word wrap; a single word wider than maxWidth still gets its own line
        private fun wrap(text: String, size: Float, bold: Boolean, maxWidth: Float = width - margin * 2): List<String> {
            configure(size, bold)
            val lines = mutableListOf<String>(); var current = ""
            // Splitting on runs of whitespace collapses repeated spaces and newlines into single
            // spaces between words.
            text.trim().split(Regex("\\s+")).forEach { word -> val candidate = if (current.isEmpty()) word else "$current $word"; if (paint.measureText(candidate) <= maxWidth || current.isEmpty()) current = candidate else { lines += current; current = word } }
            if (current.isNotEmpty()) lines += current
            // Empty text still yields one empty line, so wrapped advances the cursor by one line.
            return lines.ifEmpty { listOf("") }
        }
    }

    private fun quantity(value: String) = value.replace('.', ',')
    /**
     * movePointLeft(2) turns cents into crowns, so 12345 becomes 123.45, which is then formatted
     * in Czech currency style. Non-breaking spaces are replaced with ordinary spaces.
     */
    private fun money(cents: Long): String = NumberFormat.getCurrencyInstance(Locale.forLanguageTag("cs-CZ")).format(BigDecimal(cents).movePointLeft(2)).replace('\u00A0', ' ')
}
