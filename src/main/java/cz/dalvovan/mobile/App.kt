package cz.dalvovan.mobile

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.unit.dp

/** Shows the page that the view model names, with its messages and the print offer over it. */
@Composable
fun App(vm: MobileViewModel) {
    val form = vm.form
    val saved = vm.saved
    Box(Modifier.fillMaxSize()) {
        when {
            vm.page == "welcome" -> LoginScreen(vm.busy, vm.error, vm::login)
            vm.page == "setup" -> SetupWelcomeScreen(vm)
            vm.page == "form" && form != null -> when {
                vm.mode == "pos" && form.kind == "UC" -> Column(Modifier.safeDrawingPadding()) {
                    // The sale page is POS mode's start page; these lead to the other pages and back.
                    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
                        TextButton({ vm.openReceipts() }, enabled = !vm.busy) { Text("Účtenky") }
                        TextButton({ vm.openHistory("invoices") }, enabled = !vm.busy) { Text("Faktury a opravy") }
                        if (vm.company.expenses) TextButton({ vm.openHistory("expenses") }, enabled = !vm.busy) { Text("Výdaje a opravy") }
                        if (vm.hasLastReceipt()) TextButton({ vm.offerLastReceipt() }, enabled = !vm.busy) { Text("Vytisknout poslední účtenku") }
                        TextButton({ vm.settings() }, enabled = !vm.busy) { Text("Nastavení") }
                    }
                    Box(Modifier.weight(1f)) { Pos(vm, form) }
                }
                form.kind == "EXP" -> ExpenseForm(vm, form)
                else -> FieldForm(vm, form)
            }
            vm.page == "qr" && saved != null ->
                QrPaymentScreen(saved, vm.mode == "pos", vm.busy, share = { vm.share(saved) }, close = vm::closeQr)
            vm.page == "history" -> FinanceHistory(vm)
            vm.page == "receipts" -> ReceiptHistory(vm)
            vm.page == "home" -> FieldHome(vm)
            vm.page == "saved" && saved != null -> SavedDocument(vm, saved)
            else -> CircularProgressIndicator(Modifier.align(Alignment.Center))
        }
        Column(Modifier.align(Alignment.BottomCenter).safeDrawingPadding().padding(16.dp)) {
            // The login page shows its own error.
            // A tap hides the error until the view model sets another.
            var closed by remember(vm.error) { mutableStateOf(false) }
            vm.error?.takeIf { vm.page != "welcome" && !closed }?.let { Message(it, MaterialTheme.colorScheme.error) { closed = true } }
            vm.notice?.let { Message(it, Navy, vm::clearNotice) }
        }
        vm.printOffer?.let { offer ->
            AlertDialog(
                onDismissRequest = vm::dismissPrintOffer,
                confirmButton = { TextButton({ vm.printReceipt(offer) }, enabled = !vm.busy) { Text("Tisknout") } },
                dismissButton = { TextButton(vm::dismissPrintOffer, enabled = !vm.busy) { Text("Netisknout") } },
                title = { Text("Vytisknout účtenku ${offer.number}?") },
                text = { Text(vm.printerMessage ?: "Celkem ${Money.display(offer.total)}") },
            )
        }
    }
}

@Composable
private fun Message(text: String, color: Color, close: () -> Unit) {
    Surface(close, Modifier.fillMaxWidth().padding(top = 8.dp), color = color, shape = MaterialTheme.shapes.small) {
        Text(text, Modifier.padding(14.dp), color = Color.White)
    }
}
