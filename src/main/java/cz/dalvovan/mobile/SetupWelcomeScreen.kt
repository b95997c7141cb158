/*
 * Lets the user pick how the app will be used (field work or point of sale), shows the company's
 * details and sets up a receipt printer, then hands the chosen mode to the view model through
 * vm.choose. SetupWelcomeScreen holds the local state: the selected mode, the EET dialog flag, a
 * draft copy of the printer settings and the list of paired Bluetooth printers. It passes the
 * draft to PrinterSetupCard, which reports every edit back as a new copy of
 * ReceiptPrinterSettings. The view model gets the draft only when save or test calls
 * updatePrinterSettings. SetupChoice and SetupInput are the dropdown and text field the card is
 * built from, and SetupModeCard draws one selectable mode tile.
 */
package cz.dalvovan.mobile

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Palette shared by every composable below: primary text, secondary text, and the accent used for
 * focus and selection.
 */
private val SetupText = Color(0xFFF4F7FB)
private val SetupMuted = Color(0xFFB4C3D1)
private val SetupBlue = Color(0xFF39A5FF)
// The EET dot's colour for an EetStatus state.
internal fun eetColor(state: String, idle: Color = SetupMuted) = when (state) { "ok" -> Teal; "pending", "paused" -> Amber; "error" -> Color(0xFFAC332E); else -> idle }

/**
 * Reads vm.mode, vm.eet, vm.company, vm.printerSettings, vm.busy and vm.printerMessage, and writes
 * back only through choose, updatePrinterSettings and testPrinter.
 */
@Composable
fun SetupWelcomeScreen(vm: MobileViewModel) {
    // Keyed on vm.mode, so a new mode from the view model resets the local choice. A null mode
    // starts on "field", and a mode of "pos" starts with the Pokladna card selected.
    var selected by remember(vm.mode) { mutableStateOf(vm.mode ?: "field") }
    var showEetStatus by remember { mutableStateOf(false) }
    // Draft taken from the view model on first composition. Because remember has no key, later
    // changes to vm.printerSettings do not replace the draft while this screen stays composed.
    var printerSettings by remember { mutableStateOf(vm.printerSettings) }
    // Read once here, then refreshed only by reloadBluetooth or by the permission callback below.
    var pairedPrinters by remember { mutableStateOf(vm.pairedBluetoothPrinters()) }
    // Reloads the paired list only when the permission is granted. On a denial the previous list
    // stays as it was.
    val bluetoothPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) pairedPrinters = vm.pairedBluetoothPrinters()
    }

    // Title and message are read from vm.eet on each recomposition, so the dialog follows status
    // changes while it is open.
    if (showEetStatus) {
        AlertDialog(
            onDismissRequest = { showEetStatus = false },
            confirmButton = { TextButton(onClick = { showEetStatus = false }) { Text("Zavřít") } },
            title = { Text(vm.eet.title) },
            text = { Text(vm.eet.message) },
        )
    }

    Box(Modifier.fillMaxSize()) {
        // Drawn first inside the Box, so the content column is layered on top of it.
        LoginBackdrop(Modifier.fillMaxSize())
        Column(
            Modifier.fillMaxSize().safeDrawingPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Row(
                Modifier.widthIn(max = 760.dp).fillMaxWidth().padding(horizontal = 24.dp, vertical = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(
                    painter = painterResource(R.drawable.dalvovan_logo),
                    contentDescription = "DALVOVAN",
                    modifier = Modifier.width(138.dp).height(52.dp),
                )
                // The weighted spacer takes all free width and pushes the EET button and the
                // worker badge to the right edge.
                Spacer(Modifier.weight(1f))
                TextButton(onClick = { showEetStatus = true }) {
                    // An unknown or empty EET state falls through eetColor's else branch to
                    // SetupMuted.
                    Text("●  EET", color = eetColor(vm.eet.state), fontSize = 12.sp)
                }
                Column(
                    Modifier.widthIn(max = 120.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    Surface(Modifier.size(36.dp), shape = CircleShape, color = Color(0xFF284057)) {
                        // For example, "ab cd ef" gives "AC", a one-word name gives a single
                        // letter and a blank name gives an empty badge. Repeated spaces are
                        // dropped by the blank filter.
                        Box(contentAlignment = Alignment.Center) {
                            // Initials of up to the first two words of the worker's name
                            Text(
                                vm.company.worker.split(" ").filterNot { it.isBlank() }.take(2)
                                    .joinToString("") { it.take(1).uppercase() },
                                color = SetupText,
                                fontSize = 12.sp,
                            )
                        }
                    }
                    Text(
                        vm.company.worker,
                        color = SetupMuted,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            // weight(1f) gives this scrolling column whatever height the header and the bottom
            // button leave, so those two stay fixed while the middle scrolls.
            Column(
                Modifier.weight(1f).widthIn(max = 620.dp).fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = Color.White.copy(alpha = 0.07f),
                    border = BorderStroke(1.dp, Color(0xFF455465)),
                ) {
                    Column(
                        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 18.dp),
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Company card. Name, address, IČO and the VAT payer label are always
                        // shown.
                        Text(vm.company.legal, color = SetupText, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                        Text(vm.company.address, color = SetupMuted, fontSize = 16.sp)
                        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                            Text("IČO ${vm.company.ico}", color = SetupMuted, fontSize = 15.sp)
                            Text(if (vm.company.payer) "Plátce DPH" else "Neplátce DPH", color = SetupMuted, fontSize = 15.sp)
                        }
                        // The DIČ and registry note lines are left out entirely when blank, so no
                        // empty rows take up spacing.
                        if (vm.company.dic.isNotBlank()) {
                            Text("DIČ ${vm.company.dic}", color = SetupMuted, fontSize = 15.sp)
                        }
                        if (vm.company.registryNote.isNotBlank()) {
                            Text(vm.company.registryNote, color = SetupMuted, fontSize = 15.sp)
                        }
                    }
                }

                // BoxWithConstraints pins the heading to the full available width, so it wraps
                // inside the column.
                BoxWithConstraints(Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 8.dp)) {
                    Text(
                        "Jak budete aplikaci používat?",
                        modifier = Modifier.width(maxWidth),
                        color = SetupText,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }

                // Tapping a card only changes the local selection. Nothing reaches the view model
                // until the confirm button is pressed.
                SetupModeCard(
                    "Práce v terénu",
                    "Faktury a účtenky rychle\ne-mailem/tiskem, výdaje",
                    UiIcon.BRIEFCASE,
                    selected == "field",
                ) { selected = "field" }
                SetupModeCard(
                    "Pokladna",
                    "Rychlý prodej, účtenky a tisk",
                    UiIcon.STORE,
                    selected == "pos",
                ) { selected = "pos" }
                Text("Toto nastavení lze kdykoliv změnit", color = SetupMuted, fontSize = 14.sp)
                // Edits replace the local draft. Save pushes the draft to the view model. Test
                // pushes it first and then calls testPrinter, so the test print uses the settings
                // currently on screen.
                PrinterSetupCard(
                    settings = printerSettings,
                    paired = pairedPrinters,
                    busy = vm.busy,
                    message = vm.printerMessage,
                    change = { printerSettings = it },
                    reloadBluetooth = {
                        // Android 12+ requires the runtime permission before paired devices can be read
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // The result arrives in the launcher callback declared above, which
                            // reloads the list only if the permission is granted.
                            bluetoothPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
                        } else {
                            pairedPrinters = vm.pairedBluetoothPrinters()
                        }
                    },
                    save = { vm.updatePrinterSettings(printerSettings) },
                    test = {
                        vm.updatePrinterSettings(printerSettings)
                        vm.testPrinter()
                    },
                )
                Spacer(Modifier.height(8.dp))
            }

            Column(
                Modifier.widthIn(max = 620.dp).fillMaxWidth().padding(horizontal = 24.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Commits only the selected mode. Printer edits that were not saved or tested are
                // not passed on by this button.
                Button(
                    onClick = { vm.choose(selected) },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    shape = MaterialTheme.shapes.small,
                    colors = ButtonDefaults.buttonColors(containerColor = Blue),
                ) {
                    Text("Vybrat a pokračovat →")
                }
            }
        }
    }
}

/**
 * Holds no state of its own: every value arrives as a parameter and every edit goes out through
 * change as a copy of settings.
 */
@Composable
private fun PrinterSetupCard(
    settings: ReceiptPrinterSettings,
    paired: List<PairedPrinter>,
    busy: Boolean,
    message: String?,
    change: (ReceiptPrinterSettings) -> Unit,
    reloadBluetooth: () -> Unit,
    save: () -> Unit,
    test: () -> Unit,
) {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = Color.White.copy(alpha = 0.07f),
        border = BorderStroke(1.dp, Color(0xFF455465)),
    ) {
        Column(
            Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Tiskárna účtenek", color = SetupText, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Text("Nastavení platí pro pokladnu i práci v terénu.", color = SetupMuted, fontSize = 13.sp)
            // Options are (stored key, shown label) pairs. The key, such as "bluetooth", is what
            // ends up in settings.transport.
            SetupChoice(
                "Připojení",
                settings.transport,
                listOf("none" to "Nenastaveno", "bluetooth" to "Bluetooth", "usb" to "USB", "network" to "Síť"),
            ) { change(settings.copy(transport = it)) }
            // The chosen value is always one of the two option keys, so toInt yields 58 or 80.
            SetupChoice("Šířka papíru", settings.paperWidth.toString(), listOf("58" to "58 mm", "80" to "80 mm")) {
                change(settings.copy(paperWidth = it.toInt()))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Both fields take weight 1f, so they split the row evenly.
                SetupInput("Číslo provozovny", settings.outlet, { change(settings.copy(outlet = it)) }, Modifier.weight(1f))
                SetupInput("Označení pokladny", settings.register, { change(settings.copy(register = it)) }, Modifier.weight(1f))
            }
            // Extra fields depend on the transport. "none", or any other value, adds nothing here.
            when (settings.transport) {
                "bluetooth" -> {
                    // Printers are keyed by address, and the label shows name and address, for
                    // example "Printer · 00:11:22:33:44:55".
                    val choices = paired.map { it.address to "${it.name} · ${it.address}" }
                    // With an empty paired list the dropdown is hidden and only the load button is
                    // shown.
                    if (choices.isNotEmpty()) {
                        SetupChoice("Spárovaná tiskárna", settings.bluetoothAddress, choices) { address ->
                            val printer = paired.first { it.address == address }
                            change(settings.copy(bluetoothAddress = address, bluetoothName = printer.name))
                        }
                    }
                    // Disabled while the view model is busy. The label switches between load and
                    // refresh depending on whether any printers are listed.
                    OutlinedButton(reloadBluetooth, Modifier.fillMaxWidth(), enabled = !busy) {
                        Text(if (choices.isEmpty()) "Načíst spárované tiskárny" else "Obnovit spárované tiskárny")
                    }
                    Text("Tiskárnu nejdříve spárujte v nastavení telefonu.", color = SetupMuted, fontSize = 12.sp)
                }
                "network" -> {
                    SetupInput("IP adresa tiskárny", settings.networkHost, { change(settings.copy(networkHost = it)) })
                    // Only whole numbers from 1 to 65535 are passed on. With "9100" the port
                    // becomes 9100, while "70000", "abc" or an empty field leave the previous port
                    // in place, and the field keeps showing it.
                    SetupInput(
                        "Port",
                        settings.networkPort.toString(),
                        { value -> value.toIntOrNull()?.takeIf { it in 1..65535 }?.let { change(settings.copy(networkPort = it)) } },
                    )
                }
                "usb" -> Text(
                    "Připojte tiskárnu přes USB/OTG. Při prvním tisku Android požádá o povolení.",
                    color = SetupMuted,
                    fontSize = 13.sp,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(save, Modifier.weight(1f), enabled = !busy) { Text("Uložit") }
                // Disabled while busy or when no transport is set. While busy, a spinner replaces
                // the label.
                Button(test, Modifier.weight(1f), enabled = !busy && settings.transport != "none") {
                    if (busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("Test tisku")
                }
            }
            // A status line appears only when the view model has a message.
            message?.let { Text(it, color = SetupMuted, fontSize = 13.sp) }
        }
    }
}

/**
 * Generic dropdown. options holds (value, label) pairs, the button shows the label for selected,
 * and onSelect receives the value, never the label.
 */
@Composable
fun SetupChoice(
    label: String,
    selected: String,
    options: List<Pair<String, String>>,
    onSelect: (String) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    // If selected matches no option, for example an empty Bluetooth address, the button shows
    // "Vyberte".
    val selectedLabel = options.firstOrNull { it.first == selected }?.second ?: "Vyberte"
    Column(verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
        Text(label, color = SetupMuted, fontSize = 13.sp)
        // The Box anchors the DropdownMenu to the button, so the menu opens below it.
        Box(contentAlignment = Alignment.TopStart) {
            OutlinedButton({ expanded = true }, Modifier.fillMaxWidth()) {
                Text(selectedLabel, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                LineIcon(UiIcon.DOWN, size = 17.dp)
            }
            DropdownMenu(expanded, { expanded = false }) {
                // The menu closes before onSelect runs, so a caller that recomposes on the change
                // sees it already closed.
                options.forEach { (value, text) ->
                    DropdownMenuItem(
                        text = { Text(text) },
                        onClick = {
                            expanded = false
                            onSelect(value)
                        },
                    )
                }
            }
        }
    }
}

/**
 * Single-line text field with the setup palette. fillMaxWidth is added after the caller's
 * modifier, so a weight given by a Row caller still applies.
 */
@Composable
private fun SetupInput(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = SetupText,
            unfocusedTextColor = SetupText,
            cursorColor = SetupBlue,
            focusedBorderColor = SetupBlue,
            unfocusedBorderColor = Color(0xFF617184),
            focusedLabelColor = SetupBlue,
            unfocusedLabelColor = SetupMuted,
        ),
    )
}

/**
 * One selectable mode tile. selected drives the background, border width, icon tint, subtitle
 * colour and trailing mark.
 */
@Composable
private fun SetupModeCard(title: String, subtitle: String, icon: UiIcon, selected: Boolean, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().semantics {
            contentDescription = title
        },
        shape = RoundedCornerShape(16.dp),
        color = if (selected) Color(0xFF164367).copy(alpha = 0.55f) else Color.White.copy(alpha = 0.06f),
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) SetupBlue else Color(0xFF455465)),
    ) {
        Row(
            Modifier.heightIn(min = if (icon == UiIcon.BRIEFCASE) 138.dp else 90.dp)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                modifier = Modifier.size(52.dp),
                shape = CircleShape,
                color = if (selected) Color(0xFF164B70) else Color(0xFF344252),
            ) {
                Box(contentAlignment = Alignment.Center) {
                    LineIcon(icon, tint = if (selected) SetupBlue else SetupMuted, size = 25.dp)
                }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
                Text(title, color = SetupText, fontSize = 20.sp, fontWeight = FontWeight.Medium)
                Text(subtitle, color = if (selected) Color(0xFFABD5FF) else SetupMuted, fontSize = 16.sp, lineHeight = 22.sp)
            }
            // A selected tile ends with a filled check badge, and an unselected one with a
            // chevron.
            if (selected) {
                Surface(Modifier.size(26.dp), shape = CircleShape, color = Blue) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(Icons.Default.Check, null, Modifier.size(17.dp), tint = Color.White)
                    }
                }
            } else {
                LineIcon(UiIcon.CHEVRON, tint = SetupMuted, size = 20.dp)
            }
        }
    }
}
