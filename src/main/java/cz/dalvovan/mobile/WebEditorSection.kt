/*
 * Renders the item-editing part of a form inside a caller's Column: a VAT price note, an optional
 * reverse-charge checkbox, one editable block per entry, an add-item button and a scanner button.
 * The section keeps no state of its own; each edit builds a new Form with copy and hands it to
 * vm.edit, so the shown values come from whatever form the next composition receives. The only
 * other shared state is scannerInfo, which the scanner button sets to true.
 */
package cz.dalvovan.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The invoice flag sets the scanner button's test tag and description, and together with the form
 * flags it decides whether reverse charge can apply.
 */
internal class WebEditorSection(
    val form: Form,
    val invoice: Boolean,
    val vm: MobileViewModel,
    val scannerInfo: MutableState<Boolean>
) {
    /**
     * As a ColumnScope extension it can only be called inside a Column, which stacks the note, the
     * item blocks and the button row vertically.
     */
    @Composable
    fun ColumnScope.Content() {
        // The list is read once per composition, and every update, removal and addition below
        // builds from this snapshot.
        val items = form.items()
        // The "without VAT" texts need all four conditions, not reverseCharge alone. A stored
        // reverseCharge on a form that isn't an "FA" invoice still shows the VAT-inclusive texts.
        val reverseApplies = form.reverseCharge && form.allowReverse && invoice && form.invoiceType == "FA"
        // The price note only appears for payers; non-payers see neither the note nor any VAT
        // controls.
        if (form.payer) {
            val pricesNote = if (reverseApplies) {
                "Ceny bez připočtení DPH"
            } else {
                "Ceny včetně DPH"
            }
            Text(text = pricesNote, color = Color.Gray, fontSize = 12.sp)
        }
        // This condition leaves out reverseCharge, so the checkbox stays visible whether it is
        // ticked or not. For example, a payer with invoiceType "FA" and allowReverse true sees it,
        // but with any other invoiceType it is hidden.
        if (form.payer && form.allowReverse && invoice && form.invoiceType == "FA") {
            CheckField("Přenesená daňová povinnost", form.reverseCharge) { checked ->
                vm.edit(form.copy(reverseCharge = checked))
            }
            // The hint follows the stored reverseCharge, which can only be toggled while the
            // checkbox above is shown.
            if (form.reverseCharge) {
                Text(
                    text = "Vyplňte odběratele a jeho DIČ. Daň odvede zákazník.",
                    fontSize = 12.sp
                )
            }
        }

        // Replaces only the entry at index. Any row edit also resets name and price to
        // empty and qty to "1".
        items.forEachIndexed { index, entry ->
            val update: (Entry) -> Unit = { updated ->
                val nextItems = items.toMutableList()
                nextItems[index] = updated
                vm.edit(
                    form.copy(
                        name = "",
                        qty = "1",
                        price = "",
                        entries = nextItems
                    )
                )
            }
            // Test tags follow list position, so after a removal the later blocks take over lower
            // tags.
            Column(
                modifier = Modifier.testTag("item-$index"),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Input("Položka", entry.name, { update(entry.copy(name = it)) })
                // After spacing, the quantity field gets 1/2.5 and the price field 1.5/2.5 of the
                // row width.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Input(
                        "Množství",
                        entry.qty,
                        { update(entry.copy(qty = it)) },
                        decimal = true,
                        modifier = Modifier.weight(1f)
                    )
                    // The label drops the VAT-inclusive wording when reverse charge applies. For
                    // example, a payer with reverseApplies true sees "Cena za kus".
                    Input(
                        if (form.payer && !reverseApplies) "Cena za kus včetně DPH" else "Cena za kus",
                        entry.price,
                        { update(entry.copy(price = it)) },
                        decimal = true,
                        modifier = Modifier.weight(1.5f)
                    )
                }
                if (form.payer) {
                    // Every option key parses as an Int, so it.toInt() turns "12" into vatRate 12.
                    // Only vatRate changes, so taxCategory and taxBasis stay in the entry after
                    // the rate moves away from 0.
                    SetupChoice(
                        "DPH",
                        entry.vatRate.toString(),
                        listOf(
                            "21" to "21 %",
                            "12" to "12 %",
                            "0" to "0 %",
                        ),
                        { update(entry.copy(vatRate = it.toInt())) })
                    // The tax category and legal basis fields only matter for a zero rate, so they
                    // are hidden for 21 and 12.
                    if (entry.vatRate == 0) {
                        SetupChoice(
                            "Druh plnění",
                            entry.taxCategory,
                            listOf(
                                "zero" to "Nulová sazba",
                                "exempt-deduct" to "Osvobozeno s nárokem",
                                "exempt-no-deduct" to "Osvobozeno bez nároku",
                            ),
                            { update(entry.copy(taxCategory = it)) })
                        Input("Právní důvod", entry.taxBasis, { update(entry.copy(taxBasis = it)) })
                    }
                }
                // Hiding the remove button on the last remaining entry keeps the list at one entry
                // or more through this UI.
                if (items.size > 1) {
                    // Removing uses filterIndexed and, unlike update, does not reset name, qty or
                    // price. For example, removing index 1 from [A, B, C] leaves [A, C].
                    TextButton(onClick = {
                        vm.edit(
                            form.copy(
                                entries = items.filterIndexed { itemIndex, _ -> itemIndex != index }
                            )
                        )
                    }) { RemoveButtonContent(index) }
                }
                HorizontalDivider()
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The cap is checked before appending. A list of 99 grows to 100, and a list of 100
            // reports an error through vm.fail instead.
            TextButton(onClick = {
                if (items.size < 100) {
                    // New entries start with qty "1" and the form's defaultVatRate, while the
                    // form-level name, qty and price are reset as in update.
                    vm.edit(
                        form.copy(
                            name = "",
                            qty = "1",
                            price = "",
                            entries = items + Entry(
                                name = "",
                                qty = "1",
                                price = "",
                                vatRate = form.defaultVatRate
                            )
                        )
                    )
                } else {
                    vm.fail("Doklad může mít nejvýše 100 položek.")
                }
            }) {
                Icon(
                    Icons.Default.Add,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
                Spacer(Modifier.width(6.dp))
                Text("Přidat položku")
            }
            // Clicking sets the shared flag to true; this section never sets it back to false.
            Surface(
                onClick = { scannerInfo.value = true },
                modifier = Modifier
                    .size(42.dp)
                    .testTag(if (invoice) "invoice-code-scan" else "receipt-code-scan"),
                shape = MaterialTheme.shapes.small,
                color = Ice,
                border = BorderStroke(1.dp, Color(0xFFB8CDE0))
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        Icons.Default.CameraAlt,
                        contentDescription = if (invoice) "Načíst QR kód z faktury" else "Načíst QR kód z účtenky",
                        modifier = Modifier.size(20.dp),
                        tint = Navy
                    )
                }
            }
        }
    }
}

/**
 * The Row itself is not clickable, so only the checkbox toggles; change receives the new checked
 * value.
 */
@Composable
internal fun CheckField(label: String, checked: Boolean, change: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(checked, change); Text(label) }
}

/** TextButton label of an item's remove button. */
@Composable
private fun RowScope.RemoveButtonContent(index: Int) {
    // The label counts from one, so index 0 reads "Odebrat položku 1".
    Text("Odebrat položku ${index + 1}")
}
