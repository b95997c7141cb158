/*
 * Sends a rendered receipt or test page to a thermal printer over USB, a TCP socket or Bluetooth
 * RFCOMM. Both public print calls render an image on the IO dispatcher, turn it into bytes with
 * EscPos.raster and pass them to send, which picks a transport from settings.transport. Each
 * transport opens its own connection for one job and closes it before returning, so no connection
 * state is kept between calls. The USB path may suspend while the user is asked for device
 * permission through a one-off broadcast receiver.
 */
package cz.dalvovan.mobile

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class ReceiptPrinter(private val context: Context) {
    // Serial Port Profile UUID
    private val bluetoothUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * Returns an empty list instead of throwing when Bluetooth permission is missing on Android
     * 12+. A missing manager, adapter or bonded set also yields an empty list through orEmpty.
     * Devices without a name get a fixed fallback label, and the list is sorted case-insensitively
     * under Czech locale rules.
     */
    @SuppressLint("MissingPermission")
    fun pairedBluetoothPrinters(): List<PairedPrinter> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) !=
            PackageManager.PERMISSION_GRANTED
        ) return emptyList()
        return context.getSystemService(BluetoothManager::class.java)
            ?.adapter
            ?.bondedDevices
            .orEmpty()
            .map { PairedPrinter(it.name ?: "Bluetooth tiskárna", it.address) }
            .sortedBy { it.name.lowercase(Locale.forLanguageTag("cs-CZ")) }
    }

    /**
     * Rendering and the blocking writes run on Dispatchers.IO, and any exception from rendering or
     * sending reaches the caller.
     */
    suspend fun print(record: LocalDocument, settings: ReceiptPrinterSettings) = withContext(Dispatchers.IO) {
        val image = ReceiptRenderer.render(record, settings)
        send(EscPos.raster(image), settings)
    }

    suspend fun test(settings: ReceiptPrinterSettings, company: CompanyProfile) = withContext(Dispatchers.IO) {
        val image = ReceiptRenderer.testPage(company, settings)
        send(EscPos.raster(image), settings)
    }

    /**
     * The transport string must be exactly "usb", "network" or "bluetooth". Any other value,
     * including an empty one, throws before a connection is opened.
     */
    private suspend fun send(bytes: ByteArray, settings: ReceiptPrinterSettings) = when (settings.transport) {
        "usb" -> sendUsb(bytes)
        "network" -> sendNetwork(bytes, settings)
        "bluetooth" -> sendBluetooth(bytes, settings)
        else -> throw IllegalStateException("Nejprve nastavte tiskárnu.")
    }

    @SuppressLint("MissingPermission")
    private fun sendBluetooth(bytes: ByteArray, settings: ReceiptPrinterSettings) {
        // Only Android 12+ needs BLUETOOTH_CONNECT at runtime, so older versions skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) !=
            PackageManager.PERMISSION_GRANTED
        ) throw IllegalStateException("Povolte aplikaci přístup k Bluetooth tiskárně.")
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
            ?: throw IllegalStateException("Bluetooth není v zařízení dostupné.")
        if (!adapter.isEnabled) throw IllegalArgumentException("Zapněte Bluetooth.")
        // The target must already be bonded and match the stored address exactly, because this
        // code neither scans nor pairs.
        val device = adapter.bondedDevices.firstOrNull { it.address == settings.bluetoothAddress }
            ?: throw IllegalStateException("Vybraná Bluetooth tiskárna není spárovaná.")
        // Discovery still running on the adapter slows down an RFCOMM connect, so it is stopped
        // first.
        adapter.cancelDiscovery()
        // The use block closes the socket even when connect or write throws.
        device.createRfcommSocketToServiceRecord(bluetoothUuid).use { socket ->
            socket.connect()
            socket.outputStream.use { output ->
                output.write(bytes)
                output.flush()
            }
        }
    }

    private fun sendNetwork(bytes: ByteArray, settings: ReceiptPrinterSettings) {
        // Blankness is checked before trimming, and the port is passed on unchecked.
        if (settings.networkHost.isBlank()) throw IllegalArgumentException("Doplňte IP adresu síťové tiskárny.")
        Socket().use { socket ->
            socket.connect(InetSocketAddress(settings.networkHost.trim(), settings.networkPort), 6_000)
            socket.getOutputStream().use { output -> output.write(bytes); output.flush() }
        }
    }

    private suspend fun sendUsb(bytes: ByteArray) {
        val manager = context.getSystemService(UsbManager::class.java)
            ?: throw IllegalStateException("USB není v zařízení dostupné.")
        // The first device in deviceList order that has any bulk OUT endpoint is chosen, so no
        // vendor or class check is made.
        val match = manager.deviceList.values.firstNotNullOfOrNull { device -> findUsbPrinter(device)?.let { Triple(device, it.first, it.second) } }
            ?: throw IllegalStateException("Připojte USB termotiskárnu.")
        val (device, usbInterface, endpoint) = match
        // Permission is asked for only when it is missing, and the call suspends until the user
        // answers.
        if (!manager.hasPermission(device)) {
            check(requestUsbPermission(manager, device)) { "Přístup k USB tiskárně nebyl povolen." }
        }
        val connection = manager.openDevice(device) ?: throw IllegalStateException("USB tiskárnu se nepodařilo otevřít.")
        try {
            // Passing true forces any kernel driver off the interface before it is claimed.
            check(connection.claimInterface(usbInterface, true)) { "USB tiskárna odmítla připojení." }
            try {
                // Bytes go out in 16384-byte bulk transfers with an 8000 ms timeout each, so 40000
                // bytes are sent as 16384, 16384 and 7232. A short or negative result aborts the
                // job. An empty array sends nothing, but the interface is still claimed and
                // released.
                var offset = 0
                val chunkSize = 16_384
                while (offset < bytes.size) {
                    val end = (offset + chunkSize).coerceAtMost(bytes.size)
                    val chunk = bytes.copyOfRange(offset, end)
                    val sent = connection.bulkTransfer(endpoint, chunk, chunk.size, 8_000)
                    if (sent != chunk.size) throw IllegalStateException("USB tisk byl přerušen.")
                    offset += sent
                }
            } finally {
                // The nested finally blocks release the interface before the connection is closed,
                // on success and on failure alike.
                connection.releaseInterface(usbInterface)
            }
        } finally {
            connection.close()
        }
    }

    /**
     * Interfaces and endpoints are scanned in index order, and the first bulk OUT endpoint wins.
     * The result is null when no interface has one.
     */
    private fun findUsbPrinter(device: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
        for (index in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(index)
            for (endpointIndex in 0 until usbInterface.endpointCount) {
                val endpoint = usbInterface.getEndpoint(endpointIndex)
                if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    endpoint.direction == UsbConstants.USB_DIR_OUT
                ) return usbInterface to endpoint
            }
        }
        return null
    }

    private suspend fun requestUsbPermission(manager: UsbManager, device: UsbDevice): Boolean =
        suspendCancellableCoroutine { continuation ->
            val action = "${context.packageName}.USB_PRINTER_PERMISSION.${UUID.randomUUID()}"
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(receivedContext: Context?, intent: Intent?) {
                    // The receiver unregisters itself on its first matching broadcast and resumes
                    // only if the coroutine has not already been cancelled.
                    if (intent != null && intent.action == action) {
                        runCatching { context.unregisterReceiver(this) }
                        if (continuation.isActive) {
                            continuation.resume(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                        }
                    }
                }
            }
            // Android 13+ requires an export flag when a receiver is registered at runtime. This
            // one is not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver, IntentFilter(action))
            }
            // runCatching covers the case where onReceive has already unregistered the receiver.
            continuation.invokeOnCancellation { runCatching { context.unregisterReceiver(receiver) } }
            // On Android 12+ the intent must be mutable so the system can add
            // EXTRA_PERMISSION_GRANTED. A missing extra reads as denied.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                Intent(action).setPackage(context.packageName),
                flags,
            )
            // The answer arrives asynchronously in the receiver above, which resumes this
            // suspended call.
            manager.requestPermission(device, pendingIntent)
        }
}
