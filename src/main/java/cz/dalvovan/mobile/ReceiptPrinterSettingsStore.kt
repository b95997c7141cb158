/*
 * Persists receipt printer settings in private shared preferences. load repairs bad stored values
 * as it reads them. save rejects bad values, then writes every key in one synchronous commit.
 */
package cz.dalvovan.mobile

import android.content.Context

class ReceiptPrinterSettingsStore(context: Context) {
    private val prefs = context.getSharedPreferences("receipt-printer", Context.MODE_PRIVATE)

    fun load() = ReceiptPrinterSettings(
        transport = prefs.getString("transport", "none") ?: "none",
        paperWidth = prefs.getInt("paperWidth", 58).let { if (it == 80) 80 else 58 },
        bluetoothAddress = prefs.getString("bluetoothAddress", "").orEmpty(),
        bluetoothName = prefs.getString("bluetoothName", "").orEmpty(),
        networkHost = prefs.getString("networkHost", "").orEmpty(),
        networkPort = prefs.getInt("networkPort", 9100).coerceIn(1, 65535),
        outlet = prefs.getString("outlet", "1").orEmpty().ifBlank { "1" },
        register = prefs.getString("register", "1").orEmpty().ifBlank { "1" },
    )

    fun save(value: ReceiptPrinterSettings) {
        // Invalid values throw IllegalArgumentException here rather than being repaired. load does
        // not check transport.
        require(value.transport in setOf("none", "bluetooth", "usb", "network"))
        require(value.paperWidth in setOf(58, 80))
        require(value.networkPort in 1..65535)
        // commit writes synchronously and returns false on failure, which check turns into
        // IllegalStateException.
        check(prefs.edit()
            .putString("transport", value.transport)
            .putInt("paperWidth", value.paperWidth)
            .putString("bluetoothAddress", value.bluetoothAddress)
            .putString("bluetoothName", value.bluetoothName)
            .putString("networkHost", value.networkHost.trim())
            .putInt("networkPort", value.networkPort)
            .putString("outlet", value.outlet.trim().ifBlank { "1" })
            .putString("register", value.register.trim().ifBlank { "1" })
            .commit())
    }
}
