package cz.dalvovan.mobile

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
        assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x1D, 0x76, 0x30, 0x00, 2, 0, 2, 0), out.copyOfRange(0, 10))
        assertArrayEquals(byteArrayOf(0xA0.toByte(), 0, 0, 0x40), out.copyOfRange(10, 14))
        assertArrayEquals(byteArrayOf(0x1B, 0x64, 0x03, 0x1D, 0x56, 0x42, 0x00), out.copyOfRange(14, out.size))
    }

    @Test fun rasterSizeIsLittleEndianBytesAndRows() {
        val tall = EscPos.raster(image(8, 300))
        assertArrayEquals(byteArrayOf(1, 0, 44, 1), tall.copyOfRange(6, 10))
        assertEquals(10 + 300 + 7, tall.size)
        val wide = EscPos.raster(image(2050, 1))
        assertArrayEquals(byteArrayOf(1, 1, 1, 0), wide.copyOfRange(6, 10))
        assertEquals(0, wide.copyOfRange(10, 10 + 257).count { it != 0.toByte() })
    }
}
