/*
 * Holds receipt printer settings. By default there is no printer, paper width 58, network port
 * 9100, and outlet and register "1".
 */
package cz.dalvovan.mobile

data class ReceiptPrinterSettings(
    val transport: String = "none",
    val paperWidth: Int = 58,
    val bluetoothAddress: String = "",
    val bluetoothName: String = "",
    val networkHost: String = "",
    val networkPort: Int = 9100,
    val outlet: String = "1",
    val register: String = "1",
)
