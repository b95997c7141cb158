/*
 * Shows a searchable receipt history, a detail view for one receipt, and a dialog for voiding it,
 * all driven by MobileViewModel. ReceiptHistory shows ReceiptDetail whenever vm.selectedReceipt is
 * non-null. Tapping a row selects that receipt, and the detail's back button clears the selection
 * by passing null. The list is filtered locally by the query against the receipt number, customer
 * name and item names. The detail screen owns the dialog's open flag and passes the chosen reason,
 * settlement and stock flag to vm.voidReceipt.
 */
package cz.dalvovan.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ReceiptHistory(vm: MobileViewModel) {
    // The early return skips the remember call below, so the search query leaves composition while
    // a receipt is open and is empty again when the user comes back to the list.
    vm.selectedReceipt?.let { selected ->
        ReceiptDetail(vm, selected)
        return
    }

    var query by remember { mutableStateOf("") }
    val receipts = vm.receipts
    // The filter is recomputed only when the receipts list or the query changes. A blank query
    // keeps every receipt, and matching ignores case, so the query "abc" matches a number such as
    // "ABC-12" or any item whose name contains "Abc".
    val visible = remember(receipts, query) {
        receipts.filter { receipt ->
            query.isBlank() ||
                receipt.number.contains(query, ignoreCase = true) ||
                receipt.customerName.contains(query, ignoreCase = true) ||
                receipt.items.any { it.name.contains(query, ignoreCase = true) }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        ReceiptPageHeader(title = "Účtenky", onBack = vm::home)
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Hledat účtenku…") },
            leadingIcon = { LineIcon(UiIcon.SEARCH, size = 18.dp) },
            trailingIcon = {
                TextButton(onClick = vm::loadReceipts, enabled = !vm.receiptsLoading) {
                    // The button is disabled while loading, so a second reload cannot start until
                    // the first one finishes, and the spinner takes the place of the label
                    // meanwhile.
                    if (vm.receiptsLoading) CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                    else Text("Znovu")
                }
            },
            singleLine = true,
            shape = MaterialTheme.shapes.small,
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
                unfocusedBorderColor = Line
            )
        )

        // The branch order matters. The full-screen spinner appears only while loading with no
        // receipts yet, so a reload over an existing list keeps the list on screen. The empty
        // message tells "no receipts" apart from "no match" by whether the query is blank.
        when {
            vm.receiptsLoading && vm.receipts.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator()
            }
            visible.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                Text(if (query.isBlank()) "Zatím zde nejsou žádné účtenky." else "Žádná účtenka neodpovídá hledání.", color = Muted)
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(9.dp),
                contentPadding = PaddingValues(bottom = 18.dp)
            ) {
                // Keying rows by id keeps each row's identity stable as the filter changes.
                // LazyColumn needs these ids to be unique within the list.
                items(visible, key = { it.id }) { receipt ->
                    ReceiptRow(receipt) { vm.selectReceipt(receipt) }
                }
            }
        }
    }
}

@Composable
private fun ReceiptRow(
    receipt: RemoteReceipt,
    onClick: () -> Unit
) {
    // Receipts numbered "ČEKÁ-…" have not been sent yet.
    val status = when {
        // The checks run in order: a correction is labelled as one even if it is voided, and
        // voided or canceled wins over the pending prefix. statusColor has no correction branch,
        // so a correction that is neither voided nor pending gets the same color as an issued
        // receipt.
        receipt.isCorrection -> "Opravný doklad"
        receipt.voided || receipt.canceled -> "Stornováno"
        receipt.number.startsWith("ČEKÁ-") -> "Čeká na odeslání"
        else -> "Vystaveno"
    }
    val statusColor = when {
        // This color is the same one used for the Storno button in the detail view.
        receipt.voided || receipt.canceled -> Color(0xFFAC332E)
        receipt.number.startsWith("ČEKÁ-") -> Color(0xFF9B6500)
        else -> Color(0xFF177354)
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        onClick = onClick,
        shape = MaterialTheme.shapes.medium,
        color = Color.White,
        border = BorderStroke(1.dp, Line)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(15.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(Modifier.size(43.dp), MaterialTheme.shapes.small, Ice) {
                Box(contentAlignment = Alignment.Center) {
                    LineIcon(UiIcon.RECEIPT, tint = Blue, size = 20.dp)
                }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(receipt.number, color = Ink, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The subtitle joins the date and the customer with " · ". The customer is left
                // out when blank or equal to "Jednorázový zákazník", in which case only the date
                // is shown.
                Text(
                    listOf(receipt.date, receipt.customerName.takeUnless { it == "Jednorázový zákazník" || it.isBlank() })
                        .filterNotNull()
                        .joinToString(" · "),
                    color = Muted,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(status, color = statusColor, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            }
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(compactMoney(receipt.total), color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                LineIcon(UiIcon.CHEVRON, tint = Muted, size = 17.dp)
            }
        }
    }
}

/**
 * Shows one receipt with its metadata, its item lines and an explanation of voiding, and below
 * them the action buttons. voidOpen decides whether the void dialog is composed.
 */
@Composable
private fun ReceiptDetail(model: MobileViewModel, receipt: RemoteReceipt) {
    var voidOpen by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Passing null clears the selection, which makes ReceiptHistory fall back to the list on
        // its next composition.
        ReceiptPageHeader(title = receipt.number, onBack = { model.selectReceipt(null) })
        // weight(1f) lets the scrolling content take the remaining height, so the action row stays
        // pinned at the bottom.
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            contentPadding = PaddingValues(bottom = 8.dp)
        ) {
            item {
                Surface(shape = MaterialTheme.shapes.large, color = Color.White, border = BorderStroke(1.dp, Line)) {
                    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
                        ReceiptMeta("Datum", receipt.date)
                        ReceiptMeta("Zákazník", receipt.customerName)
                        ReceiptMeta("Platba", paymentMethodLabel(receipt.method))
                        ReceiptMeta("EET", eetLabel(receipt.eetState))
                        // A blank originalNumber hides the row. The label depends on direction: on
                        // a correction the reference is the receipt it corrects, and otherwise it
                        // names the correction issued for this receipt.
                        receipt.originalNumber.ifBlank { null }?.let { reference ->
                            ReceiptMeta(if (receipt.isCorrection) "Opravuje účtenku" else "Opravný doklad", reference)
                        }
                        HorizontalDivider(color = Line)
                        Text(compactMoney(receipt.total), color = Ink, fontSize = 27.sp, fontWeight = FontWeight.Black)
                    }
                }
            }

            items(receipt.items) { item ->
                Surface(shape = MaterialTheme.shapes.medium, color = Color.White, border = BorderStroke(1.dp, Line)) {
                    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(item.name, color = Ink, fontWeight = FontWeight.SemiBold)
                            // Quantity uses format() and unit price Money.display(), while the
                            // line total below uses compactMoney().
                            Text("${item.qty.format()} × ${Money.display(item.price)} · DPH ${item.vatRate} %", color = Muted, fontSize = 12.sp)
                        }
                        Text(compactMoney(item.total), color = Ink, fontWeight = FontWeight.Bold)
                    }
                }
            }

            item {
                Surface(shape = MaterialTheme.shapes.medium, color = Teal.copy(alpha = 0.1f), border = BorderStroke(1.dp, Line)) {
                    // This text only explains voiding. Whether the Storno button is shown is
                    // decided separately below, by canVoid together with the pending prefix.
                    Text(
                        if (receipt.canVoid) {
                            "Storno vytvoří nový opravný doklad. Původní účtenka zůstane v historii."
                        } else {
                            "Storno není ve webovém modulu dostupné, protože obsahuje nepodporovanou položku."
                        },
                        color = Ink,
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                        modifier = Modifier.padding(13.dp)
                    )
                }
            }
        }

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
            // Sharing is disabled while the model is busy and for receipts whose number still has
            // the pending prefix.
            OutlinedButton(
                onClick = { model.shareReceipt(receipt) },
                modifier = Modifier.weight(1f).height(52.dp),
                enabled = !model.busy && !receipt.number.startsWith("ČEKÁ-")
            ) {
                LineIcon(UiIcon.SHARE, size = 17.dp)
                Spacer(Modifier.width(6.dp))
                Text("Odeslat")
            }
            // A copy can be printed only for type "UC" receipts that are neither voided nor
            // canceled.
            if (receipt.type == "UC" && !receipt.voided && !receipt.canceled) {
                OutlinedButton(
                    onClick = { model.printReceipt(receipt) },
                    modifier = Modifier.weight(1f).height(52.dp),
                    enabled = !model.busy
                ) {
                    LineIcon(UiIcon.PLUS, size = 17.dp)
                    Spacer(Modifier.width(6.dp))
                    Text("Kopie")
                }
            }
            // Storno only opens the dialog, so nothing is voided until the user confirms there.
            // Pending receipts never get this button, even when canVoid is true.
            if (receipt.canVoid && !receipt.number.startsWith("ČEKÁ-")) {
                Button(
                    onClick = { voidOpen = true },
                    modifier = Modifier.weight(1f).height(52.dp),
                    enabled = !model.busy,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFAC332E))
                ) {
                    Text("Storno")
                }
            }
        }
    }

    // close ignores dismiss requests while the model is busy. onConfirm, however, closes the
    // dialog right after calling voidReceipt, without waiting for it to finish.
    if (voidOpen) {
        VoidReceiptDialog(
            receipt = receipt,
            busy = model.busy,
            close = { if (!model.busy) voidOpen = false },
            onConfirm = { reason, settlement, returnStock ->
                model.voidReceipt(receipt, reason, settlement, returnStock)
                voidOpen = false
            }
        )
    }
}

@Composable
private fun VoidReceiptDialog(
    receipt: RemoteReceipt,
    busy: Boolean,
    close: () -> Unit,
    onConfirm: (String, String, Boolean) -> Unit
) {
    // This state lives inside the dialog, and the dialog leaves composition when voidOpen turns
    // false. Each opening therefore starts fresh, with an empty reason, "refund" selected and
    // returnStock equal to returnStockAvailable.
    var reason by remember { mutableStateOf("") }
    var settlement by remember { mutableStateOf("refund") }
    var returnStock by remember { mutableStateOf(receipt.returnStockAvailable) }
    AlertDialog(
        onDismissRequest = close,
        title = { Text("Storno účtenky") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(11.dp)) {
                Text("Vznikne záporný opravný doklad. Původní účtenka zůstane zachovaná.", color = Muted, fontSize = 13.sp)
                OutlinedTextField(
                    value = reason,
                    onValueChange = { reason = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Důvod storna, nepovinné") },
                    singleLine = true
                )
                Text("Co se stalo s platbou?", color = Ink, fontWeight = FontWeight.SemiBold)
                RadioChoice("refund", settlement, "Peníze byly zákazníkovi vráceny") { settlement = it }
                RadioChoice("not-received", settlement, "Platba ve skutečnosti neproběhla") { settlement = it }
                // When stock return is unavailable, the checkbox is hidden and returnStock stays
                // false from its initial value, so onConfirm always receives false.
                if (receipt.returnStockAvailable) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = returnStock, onCheckedChange = { returnStock = it })
                        Text("Vrátit prodané položky na sklad", fontSize = 13.sp)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(reason, settlement, returnStock) },
                enabled = !busy
            ) {
                // Confirming is allowed with an empty reason. The reason, the settlement key
                // ("refund" or "not-received") and the stock flag are passed to onConfirm exactly
                // as entered.
                if (busy) CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                else Text("Vytvořit storno")
            }
        },
        dismissButton = {
            TextButton(onClick = close, enabled = !busy) { Text("Zpět") }
        }
    )
}

@Composable
private fun RadioChoice(value: String, selected: String, label: String, onSelect: (String) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A button is selected when its value string equals the current selection. Clicking it
        // reports that value back, and the caller stores it.
        RadioButton(selected = selected == value, onClick = { onSelect(value) })
        Text(label, fontSize = 13.sp)
    }
}

@Composable
private fun ReceiptPageHeader(title: String, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // onBack is supplied by the caller: it returns home from the list and clears the selection
        // from the detail.
        IconButton(onClick = onBack) { LineIcon(UiIcon.BACK) }
        Text(title, color = Ink, fontSize = 24.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun ReceiptMeta(title: String, value: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // The title takes the leftover width through weight, so the value keeps its natural width
        // and stays aligned to the right.
        Text(title, color = Muted, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(value, color = Ink, fontWeight = FontWeight.Medium, fontSize = 13.sp)
    }
}

/**
 * Any unrecognized or empty method falls through to the cash label, so a value such as "voucher"
 * is displayed as "Hotově".
 */
fun paymentMethodLabel(value: String): String = when (value) {
    "qr" -> "QR platbou"
    "bank" -> "Převodem"
    "card" -> "Kartou"
    else -> "Hotově"
}

/**
 * An empty state is shown the same as "not_required". Any other unrecognized state is displayed
 * raw rather than hidden.
 */
private fun eetLabel(value: String): String = when (value) {
    "accepted" -> "Zaevidováno"
    "pending" -> "Čeká na odeslání"
    "not_required", "" -> "Nevyžadováno"
    "error" -> "Vyžaduje kontrolu"
    else -> value
}
