/*
 * Checks the bytes EscPos.raster builds from a bitmap: a fixed ten-byte header carrying the size,
 * then one bit per pixel row by row, then a seven-byte trailer. It also checks that
 * ReceiptRenderer draws a receipt too long for one canvas in full.
 */
package cz.dalvovan.mobile

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class EscPosTest {
    private fun image(width: Int, height: Int) = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }

    @Test fun rasterIsInitialisedPackedAndCut() {
        val bitmap = image(10, 2)
        bitmap.setPixel(0, 0, Color.BLACK)
        bitmap.setPixel(1, 0, Color.rgb(200, 200, 200))
        bitmap.setPixel(2, 0, Color.rgb(100, 100, 100))
        bitmap.setPixel(9, 1, Color.BLACK)
        val out = EscPos.raster(bitmap)
        // A 10 px row packs into 2 bytes, so both the byte width and the row count read 2, 0.
        assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x1D, 0x76, 0x30, 0x00, 2, 0, 2, 0), out.copyOfRange(0, 10))
        // In row 0, the black and the 100-grey pixels set bits 7 and 5 (0xA0), while the 200-grey
        // pixel stays white. In row 1, pixel 9 is bit 6 of the second byte (0x40).
        assertArrayEquals(byteArrayOf(0xA0.toByte(), 0, 0, 0x40), out.copyOfRange(10, 14))
        assertArrayEquals(byteArrayOf(0x1B, 0x64, 0x03, 0x1D, 0x56, 0x42, 0x00), out.copyOfRange(14, out.size))
    }

    @Test fun rasterSizeIsLittleEndianBytesAndRows() {
        val tall = EscPos.raster(image(8, 300))
        // 300 rows are 44 + 1 × 256, written low byte first.
        assertArrayEquals(byteArrayOf(1, 0, 44, 1), tall.copyOfRange(6, 10))
        assertEquals(10 + 300 + 7, tall.size)
        val wide = EscPos.raster(image(2050, 1))
        // 2050 px need 257 bytes a row, which is 1 + 1 × 256. An all-white image packs to zero
        // bytes.
        assertArrayEquals(byteArrayOf(1, 1, 1, 0), wide.copyOfRange(6, 10))
        assertEquals(0, wide.copyOfRange(10, 10 + 257).count { it != 0.toByte() })
    }

    /** A receipt taller than the renderer's first 5000 px canvas is printed whole, down to its EET footer. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun longReceiptIsRenderedWhole() {
        val company = """{"schemaVersion":1,"snapshot":{"company":{"legal":"Dílna s.r.o."}}}"""
        val form = Form("UC", entries = List(90) { Entry("Položka ${it + 1}", "1", "10") }, companySnapshot = company)
        // 90 lines at 10 Kč make 900 Kč, which is a total of 90_000 in hundredths.
        val record = LocalDocument("long", "UC-2026-0001", "UC", form.json(), 90_000, "2026-12-16T10:00:00Z", eetState = "accepted")
        val page = ReceiptRenderer.render(record, ReceiptPrinterSettings())
        assertTrue(page.height > 5000)
        // The footer is the last line, above the 30 px bottom margin.
        assertTrue((page.height - 60 until page.height - 30).any { y -> (0 until page.width).any { x -> page.getPixel(x, y) != Color.WHITE } })
    }
}
