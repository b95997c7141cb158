/*
 * Renders a finance history screen for either expenses or invoices, picked by vm.historyKind, as a
 * searchable list of vm.historyRows or as a detail view of vm.selectedHistory. Tapping a list row
 * calls vm.selectHistory, which switches the same composable into detail mode. Detail buttons set
 * a local action string that opens HistoryActionDialog. The dialog edits one mutable JSONObject in
 * place through HistoryField, HistoryChoices and checkboxes, and bumps a revision counter so
 * Compose redraws. On submit, a copy of that object goes to vm.historyAction with a reason and a
 * per-dialog operationId.
 */
package cz.dalvovan.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

/**
 * Turns integer cents into an editable decimal string with exactly two places; toPlainString
 * avoids exponent notation. For example, 12345 becomes "123.45", 7 becomes "0.07" and 0 becomes
 * "0.00".
 */
fun moneyInput(cents: Long): String = BigDecimal.valueOf(cents, 2).toPlainString()

/**
 * Builds the edit form for a stored expense. The toString/parse round trip makes an independent
 * copy, so form edits never touch the listed row. The cents amount is then replaced by its decimal
 * string.
 */
fun expenseEditInput(row: JSONObject): JSONObject {
    val input = JSONObject(row.toString()).put("amount", moneyInput(row.optLong("amount")))
    val vatRows = row.optJSONArray("vatRows")
    // The document-details box starts checked if the flag is set, any document field is non-blank,
    // or VAT rows exist. optString gives "" for a missing key, so a missing key counts as blank.
    input.put("documentDetails", row.optBoolean("documentDetails") ||
        row.optString("documentType").isNotBlank() ||
        row.optString("documentNumber").isNotBlank() ||
        row.optString("supplierName").isNotBlank() ||
        row.optString("supplierDic").isNotBlank() ||
        vatRows != null)
    // recordVat is never stored directly here; it only mirrors whether the row has a vatRows
    // array.
    input.put("recordVat", vatRows != null)
    // Each VAT row is copied and its gross and vat cents are converted to strings; rate and other
    // keys keep their stored form. For example, gross 12100 and vat 2100 become "121.00" and
    // "21.00", and a missing vat becomes "0.00".
    if (vatRows != null) {
        val converted = JSONArray()
        repeat(vatRows.length()) { index ->
            val source = vatRows.getJSONObject(index)
            converted.put(JSONObject(source.toString())
                .put("gross", moneyInput(source.optLong("gross")))
                .put("vat", moneyInput(source.optLong("vat"))))
        }
        input.put("vatRows", converted)
    }
    return input
}

/**
 * Shows either the list or the detail view, depending on whether vm.selectedHistory is null; the
 * header is shared by both.
 */
@Composable
fun FinanceHistory(vm: MobileViewModel) {
    val expenses = vm.historyKind == "expenses"
    val title = if (expenses) "Výdaje a opravy" else "Faktury a opravy"
    // The search text is keyed on historyKind, so switching between expenses and invoices starts
    // with an empty query.
    var query by remember(vm.historyKind) { mutableStateOf("") }
    // Keyed on the selected record's id, so picking another record or returning to the list
    // discards any pending dialog action.
    var action by remember(vm.selectedHistory?.optString("id")) { mutableStateOf<String?>(null) }
    val detail = vm.selectedHistory
    Column(
        Modifier.fillMaxSize().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // From the detail view, back clears the selection and returns to the list; from the
            // list, it leaves to vm.home(). It is disabled while busy.
            TextButton(
                { if (detail == null) vm.home() else vm.selectHistory(null) },
                enabled = !vm.busy,
            ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
            Text(title, Modifier.weight(1f), fontWeight = FontWeight.Bold)
            // Refresh stays disabled while a history load or another operation is running.
            TextButton({ vm.loadHistory() }, enabled = !vm.busy && !vm.historyLoading) {
                Icon(Icons.Default.Refresh, null)
            }
        }
        if (detail == null) {
            OutlinedTextField(
                query,
                { query = it },
                Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Hledat podle čísla, textu, odběratele nebo data") },
            )
            if (vm.historyLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // A blank query keeps every row. Otherwise a row matches on a case-insensitive
            // substring of its number, description, customer name, date or amount as a decimal
            // string. For example, "123.4" matches an invoice whose total is 12345 cents.
            val rows = vm.historyRows.filter { row ->
                query.isBlank() || sequenceOf(
                    row.optString("number"), row.optString("description"),
                    row.optJSONObject("customer")?.optString("name").orEmpty(),
                    row.optString("date"), moneyInput(row.optLong(if (expenses) "amount" else "total")),
                ).any { it.contains(query, ignoreCase = true) }
            }
            // The empty message is suppressed while loading, so it doesn't show before rows
            // arrive.
            if (rows.isEmpty() && !vm.historyLoading) {
                Text("Zatím zde nejsou žádné záznamy.", color = Muted)
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                // getString throws if a row lacks "id", and LazyColumn requires the ids to be
                // unique within rows.
                items(rows, key = { it.getString("id") }) { row ->
                    OutlinedButton(
                        { vm.selectHistory(row) },
                        Modifier.fillMaxWidth(),
                        contentPadding = PaddingValues(10.dp),
                    ) {
                        Column(
                            Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Row {
                                // The bold label is the category for expenses and the number for
                                // invoices. The amount uses "amount" or "total" accordingly.
                                Text(if (expenses) row.optString("category") else row.optString("number"),
                                    Modifier.weight(1f), fontWeight = FontWeight.Bold)
                                Text(compactMoney(row.optLong(if (expenses) "amount" else "total")))
                            }
                            // The second line is the description for expenses, or "date · customer
                            // name" for invoices, cut to one line.
                            Text((if (expenses) row.optString("description") else row.optString("date")) +
                                (if (expenses) "" else " · " + row.optJSONObject("customer")?.optString("name").orEmpty()),
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // A canceled flag takes precedence over a correction number, so a
                            // canceled correction shows only the storno label.
                            if (row.optBoolean("canceled")) Text("Stornováno", color = Amber)
                            else if (!row.optString("correctionNumber").isBlank()) {
                                Text("Oprava: ${row.optString("correctionNumber")}", color = Blue)
                            }
                        }
                    }
                }
            }
        } else {
            // weight(1f) gives the detail the remaining height below the header so it can scroll.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    if (expenses) detail.optString("description") else detail.optString("number"),
                    style = MaterialTheme.typography.headlineSmall,
                )
                Text(compactMoney(detail.optLong(if (expenses) "amount" else "total")),
                    fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
                Text("Datum: ${detail.optString("date")}")
                if (expenses) {
                    Text("Kategorie: ${detail.optString("category")}")
                    Text("Platba: ${paymentMethodLabel(detail.optString("method"))}")
                    // These optional expense fields appear only when their value is non-blank.
                    listOf("documentNumber" to "Číslo podkladu", "supplierName" to "Dodavatel",
                        "supplierDic" to "DIČ", "duzp" to "Datum plnění", "note" to "Poznámka")
                        .forEach { (key, label) ->
                            if (detail.optString(key).isNotBlank()) Text("$label: ${detail.optString(key)}")
                        }
                } else {
                    val customer = detail.optJSONObject("customer")
                    Text(customer?.optString("name").orEmpty())
                    Text("Splatnost: ${detail.optString("due")}")
                    Text("Přijato: ${compactMoney(detail.optLong("received"))}")
                    Text("K úhradě: ${compactMoney(detail.optLong("dueAmount"))}")
                    // The overpayment line appears only for a strictly positive amount.
                    if (detail.optLong("overpayment") > 0L) {
                        Text("Přeplatek: ${compactMoney(detail.optLong("overpayment"))}")
                    }
                    // A missing items array is treated as empty, so no item lines are drawn.
                    val invoiceItems = detail.optJSONArray("items") ?: JSONArray()
                    repeat(invoiceItems.length()) { index ->
                        val item = invoiceItems.getJSONObject(index)
                        Text("${item.optString("name")} · ${item.optString("qty")} × " +
                            compactMoney(item.optLong("price")))
                    }
                    if (detail.optString("originalNumber").isNotBlank()) {
                        Text("Oprava dokladu ${detail.optString("originalNumber")}")
                    }
                    OutlinedButton({ vm.shareHistory(detail) }, enabled = !vm.busy) {
                        Icon(Icons.Default.Share, null); Text("Sdílet PDF")
                    }
                }
                // A record counts as canceled if it has the canceled flag or a non-blank voidedBy,
                // and then no action buttons are offered. voidReason is shown only when
                // cancelReason is absent.
                if (detail.optBoolean("canceled") || detail.optString("voidedBy").isNotBlank()) {
                    Text(
                        "Stornováno: ${detail.optString("cancelReason", detail.optString("voidReason"))}",
                        color = Color(0xFFAC332E),
                    )
                } else if (expenses) {
                    // Expenses that are not canceled always offer both edit and cancel.
                    HistoryButton("Upravit výdaj", vm.busy) { action = "edit" }
                    HistoryButton("Stornovat výdaj", vm.busy) { action = "cancel" }
                } else {
                    // Invoice actions follow capability flags stored on the row. Full void and
                    // unpaid cancel are exclusive: cancel is offered only when canVoid is false.
                    if (detail.optBoolean("canPay")) HistoryButton("Zapsat úhradu", vm.busy) { action = "pay" }
                    if (detail.optBoolean("canCorrect")) HistoryButton("Vystavit opravný doklad", vm.busy) { action = "correct" }
                    if (detail.optBoolean("canVoid")) HistoryButton("Stornovat celou fakturu", vm.busy) { action = "void" }
                    else if (detail.optBoolean("canCancel")) HistoryButton("Stornovat neuhrazený doklad", vm.busy) { action = "cancel" }
                }
                // Refund needs an invoice with a positive overpayment, no canceled flag and a type
                // other than "OD". It does not look at voidedBy.
                if (!expenses && detail.optLong("overpayment") > 0L && detail.optBoolean("canceled").not()
                    && detail.optString("type") != "OD") {
                    HistoryButton("Vrátit přeplatek", vm.busy) { action = "refund" }
                }
                // Any invoice with a non-blank advanceId gets this notice, whichever buttons are
                // shown.
                if (!expenses && detail.optString("advanceId").isNotBlank()) {
                    Text("Doklad má návaznost na zálohu. Složitější opravu vyřiďte s účetní ve webovém ELTARu.", color = Muted)
                }
            }
        }
    }
    // The dialog exists only while both an action and a selected record are present. Its close
    // callback clears the action, which removes the dialog and all of its remembered state.
    action?.let { selected ->
        detail?.let { row -> HistoryActionDialog(vm, row, selected) { action = null } }
    }
}

/**
 * A full-width action button at least 50dp tall, disabled while busy.
 */
@Composable
private fun HistoryButton(label: String, busy: Boolean, onClick: () -> Unit) {
    OutlinedButton(onClick, Modifier.fillMaxWidth().heightIn(min = 50.dp), enabled = !busy) { Text(label) }
}

/**
 * A text field bound directly to a key of a JSONObject, with no text state of its own. Compose
 * does not observe JSONObject changes, so onEdit must bump the revision for the remember below to
 * re-read. A number such as a rate of 21 displays as "21" and is stored back as a string after
 * editing.
 */
@Composable
private fun HistoryField(
    row: JSONObject, key: String, label: String, revision: Int, enabled: Boolean,
    onEdit: () -> Unit,
) {
    // The stored value is re-read whenever the form revision changes.
    val value = remember(revision) { row.optString(key) }
    OutlinedTextField(
        value,
        {
            // The shown text is read back from row, so without this write the typed characters
            // would be lost on the next recomposition.
            row.put(key, it)
            onEdit()
        },
        Modifier.fillMaxWidth(),
        enabled = enabled,
        singleLine = true,
        label = { Text(label) },
    )
}

/**
 * A radio group bound to one key of a JSONObject. A choice is selected when its value equals
 * optString(key). A missing key reads as "", so the choice whose value is "" appears selected
 * until another is clicked.
 */
@Composable
private fun HistoryChoices(
    label: String, row: JSONObject, key: String, choices: List<Pair<String, String>>,
    enabled: Boolean, onEdit: () -> Unit,
) {
    Text(label, fontWeight = FontWeight.Medium)
    choices.forEach { (value, text) ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The click writes the value into the shared object, then calls onEdit so the owner
            // recomposes; the mutation alone triggers no redraw.
            RadioButton(
                selected = row.optString(key) == value,
                onClick = {
                    row.put(key, value)
                    onEdit()
                },
                enabled = enabled,
            )
            Text(text)
        }
    }
}

/**
 * An action dialog whose form state lives in one remembered JSONObject. Other actions get a
 * default payload containing date, method, amount, direction, settlement and paymentContext, even
 * where the form never shows some of those keys; edit instead starts from the expense copy.
 */
@Composable
private fun HistoryActionDialog(
    vm: MobileViewModel, row: JSONObject, action: String, close: () -> Unit,
) {
    val expenses = vm.historyKind == "expenses"
    // Incremented after every in-place edit; HistoryField keys its cached text on it.
    var revision by remember { mutableIntStateOf(0) }
    // Remembered without keys, so the form is built once per dialog instance. Reopening after
    // close builds it again from the current row.
    val fields = remember {
        if (action == "edit") expenseEditInput(row)
        else JSONObject()
            .put("date", LocalDate.now(ZoneId.of("Europe/Prague")).toString())
            .put("method", row.optString("method", "bank"))
            .put("amount", moneyInput(row.optLong(
                if (action == "refund") "overpayment" else "dueAmount")))
            .put("direction", "decrease")
            .put("settlement", "later")
            .put("paymentContext", "onsite")
    }
    var reason by remember { mutableStateOf("") }
    // Created once per dialog, so every resubmission from the same dialog carries the same id.
    val operationId = remember { UUID.randomUUID().toString() }
    // Holds the payload last accepted through the success callback; once set, all inputs and the
    // submit button are disabled.
    var completed by remember { mutableStateOf<JSONObject?>(null) }
    val title = when (action) {
        "edit" -> "Oprava výdaje"
        "pay" -> "Zapsat přijatou úhradu"
        "refund" -> "Vrátit přeplatek"
        "correct" -> "Opravný doklad"
        else -> "Storno"
    }
    fun changed() { revision++ }
    // Outside taps and Zrušit are ignored while busy. Submit sends a copy of fields plus reason
    // and operationId, so later edits cannot alter what was sent.
    AlertDialog(
        onDismissRequest = { if (!vm.busy) close() },
        confirmButton = {
            Button(
                onClick = {
                    val payload = JSONObject(fields.toString()).put("reason", reason)
                        .put("operationId", operationId)
                    vm.historyAction(row, action, payload, reason, operationId) { completed = payload }
                },
                enabled = !vm.busy && completed == null,
            ) {
                // The submit button shows a check icon and the text Odeslat.
                Icon(Icons.Default.Check, null); Text("Odeslat")
            }
        },
        dismissButton = { TextButton(close, enabled = !vm.busy) { Text("Zrušit") } },
        title = { Text(title) },
        text = {
            Column(
                Modifier.fillMaxWidth().heightIn(max = 470.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The view model's current error is shown at the top of the dialog.
                vm.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                completed?.let {
                    Text("Po odeslání lze bezpečně zopakovat stejnou operaci. Pro nový obsah dialog zavřete a obnovte přehled.")
                }
                // One flag disables every input while busy or after a successful submit.
                val enabled = !vm.busy && completed == null
                (when {
                    // Text fields per action: cancel has none, and the final branch covers correct
                    // and void.
                    action == "edit" -> listOf("description" to "Popis", "amount" to "Částka Kč",
                        "date" to "Datum RRRR-MM-DD", "note" to "Poznámka")
                    action == "pay" || action == "refund" -> listOf("amount" to "Částka Kč",
                        "date" to "Datum RRRR-MM-DD")
                    action == "cancel" -> emptyList()
                    else -> listOf("date" to "Datum RRRR-MM-DD",
                        "notifiedOn" to "Seznámení odběratele RRRR-MM-DD (nepovinné)")
                }).forEach { (key, label) ->
                    HistoryField(fields, key, label, revision, enabled, ::changed)
                }
                // The payment-method choice appears for pay, refund, void and edit; invoices
                // additionally allow "qr".
                if (action in setOf("pay", "refund", "void", "edit")) {
                    HistoryChoices("Způsob platby", fields, "method", if (expenses)
                        listOf("cash" to "Hotovost", "bank" to "Účet", "card" to "Karta")
                    else listOf("cash" to "Hotovost", "bank" to "Účet", "card" to "Karta", "qr" to "QR"),
                        enabled, ::changed)
                }
                // Only payments ask where the payment took place; the default is "onsite".
                if (action == "pay") HistoryChoices("Místo platby", fields, "paymentContext",
                    listOf("onsite" to "Na místě", "remote" to "Na dálku"), enabled, ::changed)
                // Choices are the original payments with a positive amount, plus a leading ""
                // entry meaning the whole overpayment. getString throws if a payment lacks an id.
                if (action == "refund") {
                    val payments = row.optJSONArray("payments") ?: JSONArray()
                    val choices = mutableListOf("" to "Celkový přeplatek")
                    repeat(payments.length()) { index ->
                        val payment = payments.getJSONObject(index)
                        if (payment.optLong("amount") > 0L) {
                            choices.add(payment.getString("id") to
                                "${payment.optString("date")} · ${compactMoney(payment.optLong("amount"))} · " +
                                    paymentMethodLabel(payment.optString("method")))
                        }
                    }
                    HistoryChoices("Původní platba", fields, "refundOf", choices, enabled, ::changed)
                }
                // direction starts as "decrease" from the default payload.
                if (action == "correct") {
                    HistoryChoices("Směr opravy", fields, "direction",
                        listOf("decrease" to "Snížení", "increase" to "Zvýšení"), enabled, ::changed)
                    val original = row.optJSONArray("items") ?: JSONArray()
                    // One empty string per original item, remembered for this dialog. "amounts"
                    // stays absent from fields until the first edit.
                    val editedAmounts = remember { List(original.length()) { mutableStateOf("") } }
                    repeat(editedAmounts.size) { index ->
                        OutlinedTextField(
                            editedAmounts[index].value,
                            {
                                editedAmounts[index].value = it
                                // Each edit rewrites the whole array in item order, so untouched
                                // items are sent as "". For example, editing the second of three
                                // items to "50" gives ["", "50", ""].
                                fields.put("amounts", JSONArray(editedAmounts.map { item -> item.value }))
                            },
                            Modifier.fillMaxWidth(),
                            enabled = enabled,
                            singleLine = true,
                            label = { Text(original.getJSONObject(index).optString("name")) },
                        )
                    }
                    Text("Oprava částky sama nevrací peníze ani zboží. Přeplatek lze následně vrátit samostatně.")
                }
                // settlement defaults to "later". returnStock starts unchecked because optBoolean
                // yields false for a missing key.
                if (action == "void") {
                    HistoryChoices("Vypořádání peněz", fields, "settlement", listOf(
                        "later" to "Vyřídit později", "refund" to "Peníze vracím nyní",
                        "not-received" to "Původní platba neproběhla"), enabled, ::changed)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(fields.optBoolean("returnStock"), {
                            fields.put("returnStock", it); changed()
                        }, enabled = enabled)
                        Text("Vrátit zboží na sklad")
                    }
                }
                if (action == "edit") {
                    // Category choices come as value/label pairs from vm.company.categories and
                    // are stored under categoryId.
                    HistoryChoices("Kategorie", fields, "categoryId", vm.company.categories,
                        enabled, ::changed)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(fields.optBoolean("documentDetails"),
                            { fields.put("documentDetails", it); changed() }, enabled = enabled)
                        Text("Údaje podkladu")
                    }
                    // Unchecking only hides the document fields; their values stay in fields and
                    // are still submitted.
                    if (fields.optBoolean("documentDetails")) {
                        HistoryChoices("Typ podkladu", fields, "documentType", listOf(
                            "" to "Bez typu", "receipt" to "Účtenka", "invoice" to "Faktura",
                            "other" to "Jiný"), enabled, ::changed)
                        listOf("documentNumber" to "Číslo podkladu", "supplierName" to "Dodavatel",
                            "supplierDic" to "DIČ", "duzp" to "Datum plnění RRRR-MM-DD")
                            .forEach { (key, label) ->
                                HistoryField(fields, key, label, revision, enabled, ::changed)
                            }
                        // The VAT breakdown is offered only when vm.company.payer is true.
                        if (vm.company.payer) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(fields.optBoolean("recordVat"), {
                                    fields.put("recordVat", it)
                                    // The first time VAT is enabled, one row is seeded with the
                                    // current amount as gross, rate 21 and an empty vat. Later
                                    // toggles keep the existing rows, and unchecking does not
                                    // remove them.
                                    if (it && fields.optJSONArray("vatRows") == null) {
                                        fields.put("vatRows", JSONArray().put(JSONObject()
                                            .put("gross", fields.optString("amount"))
                                            .put("rate", 21).put("vat", "")))
                                    }
                                    changed()
                                }, enabled = enabled)
                                Text("Rozpis DPH")
                            }
                            if (fields.optBoolean("recordVat")) {
                                HistoryChoices("Režim", fields, "taxRegime", listOf(
                                    "normal" to "Běžné DPH", "reverse" to "Přenesená povinnost"),
                                    enabled, ::changed)
                                // Each VAT row is edited in place through HistoryField on the
                                // nested object; all rows share the dialog's revision.
                                val vatRows = fields.optJSONArray("vatRows") ?: JSONArray()
                                repeat(vatRows.length()) { index ->
                                    val vatRow = vatRows.getJSONObject(index)
                                    Text("DPH řádek ${index + 1}")
                                    listOf("gross" to "Celkem Kč", "rate" to "Sazba %",
                                        "vat" to "Daň Kč (nepovinné)").forEach { (key, label) ->
                                        HistoryField(vatRow, key, label, revision, enabled, ::changed)
                                    }
                                }
                                // Putting the array back is needed when optJSONArray returned the
                                // fresh fallback because vatRows was missing. The button is
                                // disabled once 20 rows exist.
                                TextButton({
                                    vatRows.put(JSONObject().put("gross", "").put("rate", 21).put("vat", ""))
                                    fields.put("vatRows", vatRows); changed()
                                }, enabled = enabled && vatRows.length() < 20) {
                                    Icon(Icons.Default.Add, null)
                                    Text("Přidat sazbu")
                                }
                            }
                        }
                    }
                }
                // Every action except pay and refund asks for a reason; those two submit an empty
                // reason.
                if (action != "pay" && action != "refund") {
                    OutlinedTextField(reason, { reason = it }, Modifier.fillMaxWidth(), enabled = enabled,
                        label = { Text("Důvod") })
                }
            }
        },
    )
}
