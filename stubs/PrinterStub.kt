// Stand-in for a network receipt printer (the "network" transport of ReceiptPrinter): listens on
// 127.0.0.1 over TCP, reads ESC/POS, and saves each print's GS v 0 raster as a PNG in target/prints/.
package cz.dalvovan.stubs

import java.awt.image.BufferedImage
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Collections
import javax.imageio.ImageIO
import kotlin.concurrent.thread

/** One PNG per cut (GS V) or per connection; port 0 picks a free port, read back from [port]. */
class PrinterStub(port: Int = 9100, val outDir: File = File("target/prints")) : AutoCloseable {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val port: Int = server.localPort
    val prints: MutableList<File> = Collections.synchronizedList(mutableListOf())
    private var made = 0

    init {
        thread(isDaemon = true, name = "printer-stub") {
            while (!server.isClosed) runCatching { server.accept().use { prints += decode(it.getInputStream().readBytes()) } }
                .onFailure { if (!server.isClosed) it.printStackTrace() }
        }
    }

    /** Waits until at least [count] prints are saved (or the time is up) and returns them. Counts sleeps, as
     *  Robolectric stops System.currentTimeMillis in the code it loads. */
    fun awaitPrints(count: Int, timeoutMs: Long = 10_000): List<File> {
        for (step in 0 until timeoutMs / 50) if (prints.size < count) Thread.sleep(50)
        return prints.toList()
    }

    override fun close() = server.close()

    private fun decode(b: ByteArray): List<File> {
        val saved = mutableListOf<File>()
        var rows = mutableListOf<ByteArray>()
        var raster = false
        fun u(k: Int) = if (k < b.size) b[k].toInt() and 0xff else 0
        fun feed(dots: Int) = repeat(dots) { rows += ByteArray(0) }
        fun flush() {
            if (raster) saved += png(rows)
            rows = mutableListOf(); raster = false
        }
        var i = 0
        while (i < b.size) {
            val c = u(i)
            val n = u(i + 1)
            when {
                c == 0x1D && n == 0x76 && u(i + 2) == 0x30 -> { // GS v 0 m xL xH yL yH data
                    val width = u(i + 4) + 256 * u(i + 5)
                    val height = u(i + 6) + 256 * u(i + 7)
                    i += 8
                    repeat(height) { r -> rows += b.copyOfRange(minOf(i + r * width, b.size), minOf(i + (r + 1) * width, b.size)) }
                    i += width * height; raster = true
                }
                c == 0x1D && n == 0x56 -> { i += if (u(i + 2) in setOf(65, 66)) 4 else 3; flush() } // GS V m [n]: cut
                c == 0x1B && n == 0x40 -> i += 2 // ESC @: init
                c == 0x1B && n == 0x64 -> { feed(24 * u(i + 2)); i += 3 } // ESC d n: feed n lines
                c == 0x1B && n == 0x4A -> { feed(u(i + 2)); i += 3 } // ESC J n: feed n dots
                c == 0x0A -> { feed(24); i++ }
                c == 0x1B || c == 0x1D -> i += 3 // other one-parameter commands (ESC a n, ESC E n, GS ! n ...)
                else -> i++ // plain text is not drawn
            }
        }
        flush()
        return saved
    }

    private fun png(rows: List<ByteArray>): File {
        val width = rows.maxOf { it.size } * 8
        val image = BufferedImage(maxOf(width, 1), maxOf(rows.size, 1), BufferedImage.TYPE_BYTE_GRAY)
        rows.forEachIndexed { y, row ->
            for (x in 0 until width) {
                val dot = x / 8 < row.size && (row[x / 8].toInt() shr (7 - x % 8)) and 1 == 1
                image.raster.setSample(x, y, 0, if (dot) 0 else 255)
            }
        }
        outDir.mkdirs()
        val file = File(outDir, "print-${DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS").format(LocalDateTime.now())}-${++made}.png")
        ImageIO.write(image, "png", file)
        return file
    }
}
