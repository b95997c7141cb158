/*
 * Turns an Android bitmap into ESC/POS printer bytes. Each pixel is reduced to one bit by a
 * luminance threshold, and the packed rows are wrapped in a header and trailer. The bitmap is
 * recycled here, so callers must not use it afterwards.
 */
package cz.dalvovan.mobile

import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayOutputStream

object EscPos {
  fun raster(bitmap: Bitmap): ByteArray {
    // Rows are padded to whole bytes, e.g. width 385 gives 49 bytes per row with 7 trailing zero
    // bits.
    val widthBytes = (bitmap.width + 7) / 8
    val data = ByteArray(widthBytes * bitmap.height)
    for (y in 0 until bitmap.height) {
      for (x in 0 until bitmap.width) {
        val color = bitmap.getPixel(x, y)
        // Pixels darker than the threshold become printed dots, one bit each, MSB first.
        val luma = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000
        if (luma < 170) {
          val index = y * widthBytes + x / 8
          // For x = 10, this sets bit 0x20 in the row's second byte.
          data[index] = (data[index].toInt() or (0x80 shr (x % 8))).toByte()
        }
      }
    }
    bitmap.recycle()
    return ByteArrayOutputStream().use { output ->
      output.write(byteArrayOf(0x1B, 0x40))
      output.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00))
      // The width in bytes and the row count are each written as two bytes, low byte first.
      output.write(byteArrayOf((widthBytes and 0xff).toByte(), (widthBytes shr 8 and 0xff).toByte(), (bitmapHeight(data.size, widthBytes) and 0xff).toByte(), (bitmapHeight(data.size, widthBytes) shr 8 and 0xff).toByte()))
      output.write(data)
      output.write(byteArrayOf(0x1B, 0x64, 0x03, 0x1D, 0x56, 0x42, 0x00))
      output.toByteArray()
    }
  }

  private fun bitmapHeight(dataSize: Int, widthBytes: Int): Int = dataSize / widthBytes
}
