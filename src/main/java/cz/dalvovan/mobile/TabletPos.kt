/*
 * Reads the incoming size constraints once and chooses between a two-pane row and a stacked
 * column, handing the same view model and form to both panes in each branch.
 */
package cz.dalvovan.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import kotlin.ranges.coerceIn

// Top-level POS screen: lays out the products and basket side by side or stacked depending on the available size.
@Composable fun Pos(vm: MobileViewModel, f: Form) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val wide = maxWidth >= 700.dp
        // Only the wide branch reads this flag; the stacked branch always passes true in the same
        // argument position.
        val compact = maxHeight < 600.dp
        // For example, an 800 dp height gives 384 dp, clamped down to 360 dp; a 500 dp height
        // gives 240 dp, raised to 264 dp.
        val basketHeight = (maxHeight * 0.48f).coerceIn(264.dp, 360.dp)
        if (wide) {
            // Tablet: products | basket side by side.
            Row(
                Modifier.fillMaxSize().padding(18.dp),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The 1.55 to 1 weights split the remaining width: at 1000 dp, minus 36 dp padding
                // and 18 dp spacing, products get about 575 dp and the basket about 371 dp.
                PosProducts(vm, f, true, compact, modifier = Modifier.weight(1.55f).fillMaxHeight())
                PosBasket(vm, f, wide = true, modifier = Modifier.weight(1f).fillMaxHeight())
            }
        } else {
            // Phone: products above, basket below. The basket height is 48% of the
            // available height, clamped to 264..360 dp.
            Column(
                Modifier.fillMaxSize().padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                PosProducts(vm, f, false, true, modifier = Modifier.weight(1f).fillMaxWidth())
                // The basket's height is fixed, so the weighted products pane takes whatever
                // height is left.
                PosBasket(vm, f, wide = false, modifier = Modifier.height(basketHeight).fillMaxWidth())
            }
        }
    }
}

/*
 * Renders the product-picking side of a tablet point-of-sale screen: manual item entry, a search
 * field with a scan button, a grid of ranked product tiles and an optional debit-expense button.
 * The typed query is local state that is passed to model.rankedProducts on every recomposition.
 * Tapping a tile or submitting a code goes to the model, whose busy flag disables the tiles and
 * buttons. The wide and dense flags pick the column count, tile sizes, paddings and where the
 * expense button appears.
 */
/**
 * Wide gives four columns and narrow gives two; dense matters only together with wide, where it
 * shrinks tiles and moves the expense button into the search row.
 */
@Composable
private fun PosProducts(model: MobileViewModel, form: Form, wide: Boolean, dense: Boolean, modifier: Modifier) {
    // The search text survives recomposition and is read on every pass to rank products, so each
    // keystroke re-filters the grid.
    val query = remember { mutableStateOf("") }
    // Controls whether the scanner dialog at the end of this function is composed.
    var scanOpen by remember { mutableStateOf(false) }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Only this inner column scrolls, and weight(1f) gives it the leftover height, so the
        // full-width expense button below stays pinned under it.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(if (wide) 16.dp else 10.dp),
        ) {
            ManualItem(model, form, wide)
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(query.value, { query.value = it }, Modifier.weight(1f).testTag("product-search"), placeholder = { Text("Zadejte název zboží nebo naskenujte kód") }, leadingIcon = { LineIcon(UiIcon.SEARCH, null, Muted) }, shape = MaterialTheme.shapes.small, singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { if (model.scanProductCode(query.value)) query.value = "" }),
                    colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = Color.White, unfocusedContainerColor = Color.White, unfocusedBorderColor = Line))
                Surface(onClick = { scanOpen = true }, shape = MaterialTheme.shapes.small, color = Ice, border = BorderStroke(1.dp, Color(0xFFB8CDE0)), modifier = Modifier.size(56.dp).testTag("pos-code-scan")) { Box(contentAlignment = Alignment.Center) { LineIcon(UiIcon.SCANNER, "Skenovat zboží", Teal, 26.dp) } }
                // The button appears here only in the wide dense layout and further down only in
                // the wide non-dense layout, so at most one is shown and the narrow layout shows
                // none.
                if (wide && dense && model.company.expenses) {
                    OutlinedButton({ model.open("EXP") }, Modifier.height(56.dp), enabled = !model.busy, shape = MaterialTheme.shapes.small, colors = ButtonDefaults.outlinedButtonColors(Color.White, Ink), border = BorderStroke(1.dp, Line)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) { LineIcon(UiIcon.CASH, null, Color(0xFFAC332E), 18.dp); Spacer(Modifier.width(9.dp)); Text("Výdaj debetem") }
                    }
                }
            }
            val products = model.rankedProducts(query.value)
            // The empty state has two messages: one when the company has no sellable items at all,
            // another when items exist but none match the query.
            if (products.isEmpty()) Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) { LineIcon(UiIcon.SEARCH, null, Muted, 30.dp); Text(if (model.company.sellableItems.isEmpty()) "Položku můžete zadat ručně." else "Žádné odpovídající zboží", color = Muted) }
            // Products are split into rows of the column count; for example, seven products in
            // wide mode give a row of four and a row of three.
            products.chunked(if (wide) 4 else 2).forEach { rowItems -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) { rowItems.forEach { product -> Surface(onClick = { model.addProduct(product) }, enabled = !model.busy, shape = MaterialTheme.shapes.medium, color = Color.White, border = BorderStroke(1.dp, Line), modifier = Modifier.weight(1f).height(if (wide && dense) 84.dp else if (wide) 116.dp else 88.dp)) { Column(Modifier.padding(if (wide && dense) 12.dp else if (wide) 17.dp else 13.dp), verticalArrangement = Arrangement.SpaceBetween) { Text(product.name, fontSize = if (wide && !dense) 18.sp else 15.sp, fontWeight = FontWeight.Medium, color = Ink, maxLines = 2, overflow = TextOverflow.Ellipsis); Text(compactMoney(product.price), fontSize = if (wide && dense) 19.sp else if (wide) 24.sp else 20.sp, fontWeight = FontWeight.Bold, color = Ink) } } }
                // Weighted spacers fill a short last row, so a row of three in wide mode gets one
                // spacer and its tiles keep the width of tiles in full rows.
                repeat((if (wide) 4 else 2) - rowItems.size) { Spacer(Modifier.weight(1f)) } } }
            Spacer(Modifier.height(4.dp))
        }
        if (wide && !dense && model.company.expenses) {
            OutlinedButton({ model.open("EXP") }, Modifier.fillMaxWidth().height(54.dp), enabled = !model.busy, shape = MaterialTheme.shapes.small, colors = ButtonDefaults.outlinedButtonColors(Color.White, Ink), border = BorderStroke(1.dp, Line)) { Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) { LineIcon(UiIcon.CASH, null, Color(0xFFAC332E), 20.dp); Spacer(Modifier.width(9.dp)); Text("Výdaj debetem", fontSize = 17.sp) } }
        }
    }

    // Codes from the dialog go to the same scanProductCode as the Done action, and only close
    // resets scanOpen here.
    if (scanOpen) BarcodeScannerDialog(close = { scanOpen = false }, scanned = model::scanProductCode)
}

/*
 * Renders a card for entering a manual line item with name, quantity and unit price fields, an add
 * button, and VAT controls shown only when form.payer is set. Every edit sends model.edit a copy
 * of the whole form with one field changed, so the view model owns the state and this UI redraws
 * from it. Adding runs model.add and then clears focus, either from the button or from the price
 * field's trailing action.
 */
@Composable
private fun ManualItem(model: MobileViewModel, form: Form, wide: Boolean) {
    val focus = LocalFocusManager.current
    Surface(shape = MaterialTheme.shapes.medium, color = Color.White, border = BorderStroke(1.dp, Line)) {
        // Wide layouts get 18 dp padding and narrow ones 12 dp.
        Column(Modifier.fillMaxWidth().padding(if (wide) 18.dp else 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Input("Název položky", form.name, { model.edit(form.copy(name = it)) }, modifier = Modifier.testTag("manual-name"))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Quantity and price share the row in a 1 to 1.1 weight ratio, so price gets
                // slightly more width.
                Input("Množství", form.qty, { model.edit(form.copy(qty = it)) }, true, Modifier.weight(1f))
                // This trailing lambda repeats the button's add-then-clear-focus steps.
                Input("Cena za kus v Kč", form.price, { model.edit(form.copy(price = it)) }, true, Modifier.weight(1.1f).testTag("manual-price")) {
                    model.add()
                    focus.clearFocus()
                }
            }
            // The button is disabled while model.busy is true.
            Button(
                onClick = {
                    model.add()
                    focus.clearFocus()
                },
                modifier = Modifier.height(56.dp).padding(top = 4.dp).testTag("manual-add"),
                enabled = !model.busy,
                shape = MaterialTheme.shapes.small,
                contentPadding = PaddingValues(horizontal = if (wide) 22.dp else 10.dp),
            ) {
                ManualItemLabel(wide)
            }
            if (form.payer) {
                // The rate is an Int but option keys are strings, so 12 is shown as "12" and a
                // picked "0" is stored as 0.
                SetupChoice("DPH", form.manualVatRate.toString(), listOf("21" to "21 %", "12" to "12 %", "0" to "0 %"), { model.edit(form.copy(manualVatRate = it.toInt())) })
                // The supply type and legal basis fields appear only at the 0 % rate.
                if (form.manualVatRate == 0) {
                    SetupChoice("Druh plnění", form.manualTaxCategory, listOf("zero" to "Nulová sazba", "exempt-deduct" to "Osvobozeno s nárokem", "exempt-no-deduct" to "Osvobozeno bez nároku"), { model.edit(form.copy(manualTaxCategory = it)) })
                    Input("Právní důvod", form.manualTaxBasis, { model.edit(form.copy(manualTaxBasis = it)) })
                }
            }
        }
    }
}

/*
 * Renders the point-of-sale basket panel: a header with the number of receipt lines, then either a
 * scrollable list of lines or an empty-state hint, then a navy footer with the total, the pay
 * button and the payment method picker. One `wide` flag switches every size, padding and spacing,
 * and some texts, between a roomy and a compact layout. The panel keeps no state of its own apart
 * from the list's scroll position. Paying calls save on the view model, and choosing a method
 * sends a copied form to edit.
 */
/**
 * The caller's modifier goes only on the outer Surface, so the caller decides the panel's size and
 * position.
 */
@Composable
private fun PosBasket(
    model: MobileViewModel,
    form: Form,
    wide: Boolean,
    modifier: Modifier,
) {
    // Read during composition so the pay button's click handler can clear focus. Any focused input
    // then loses focus before save runs.
    val focusManager = LocalFocusManager.current
    Surface(modifier, shape = MaterialTheme.shapes.medium, color = Color.White, border = BorderStroke(1.dp, Line)) {
        Column(
            Modifier.fillMaxSize().padding(if (wide) 18.dp else 12.dp),
            verticalArrangement = Arrangement.spacedBy(if (wide) 14.dp else 6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = if (wide) "Aktuální doklad" else "Nový prodej",
                    modifier = Modifier.weight(1f),
                    fontSize = if (wide) 21.sp else 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Surface(shape = MaterialTheme.shapes.extraSmall, color = Ice) {
                    // Pieces on the current receipt
                    PosBasketTotal(form)
                }
            }
            // Both branches fill the remaining height with weight(1f), so the footer stays at the
            // bottom even on an empty receipt. In compact mode the empty box stays blank.
            if (form.entries.isEmpty()) {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    if (wide) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            LineIcon(UiIcon.RECEIPT, null, Color(0xFFA8BCD0), 44.dp)
                            Text("Zatím prázdný doklad", color = Muted, fontSize = 16.sp)
                            Text("Vyberte zboží nebo přidejte položku.", color = Muted, fontSize = 12.sp)
                        }
                    }
                }
            } else {
                // Weight limits the list to the space between the header and the footer, so a long
                // receipt scrolls instead of pushing the footer off screen.
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // Each line gets its index, the shared form and the model, so BasketLine can
                    // act on its own entry through the view model.
                    form.entries.forEachIndexed { index, entry ->
                        BasketLine(model, form, index, entry, wide)
                    }
                }
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Navy, MaterialTheme.shapes.medium)
                    .padding(if (wide) 16.dp else 10.dp),
                verticalArrangement = Arrangement.spacedBy(if (wide) 12.dp else 6.dp),
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Celkem", modifier = Modifier.weight(1f), color = Color(0xFFCCD6E0), fontSize = if (wide) 18.sp else 16.sp)
                    // The same previewTotal result also appears in the pay button label, so the
                    // two amounts always match.
                    Text(
                        compactMoney(PosLogic.previewTotal(form)),
                        color = Color.White,
                        fontSize = if (wide) 32.sp else 24.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // This note appears only when PosLogic.hasManual reports a manual entry on the
                // form, and it tells the user that the total includes that entry.
                if (PosLogic.hasManual(form)) Text("Včetně rozepsané položky", color = Color(0xFF91A8BA), fontSize = 11.sp)
                // The button shows the payment method's icon and the amount to pay. While
                // model.busy is true it is disabled and shows "Ukládání…", so it cannot be pressed
                // a second time during a save. The test tag lets UI tests find this button.
                Button(
                    onClick = { focusManager.clearFocus(); model.save() },
                    modifier = Modifier.fillMaxWidth().height(if (wide) 62.dp else 50.dp).testTag("pos-pay"),
                    enabled = !model.busy,
                    shape = MaterialTheme.shapes.small,
                ) {
                    PosBasketPayContent(form, wide, model)
                }
                // The form is never changed in place. A new payment method produces a copy of the
                // form, which goes to edit.
                PaymentMethods(form.method, wide) { model.edit(form.copy(method = it)) }
            }
        }
    }
}

/*
 * Draws one basket entry for the point-of-sale screen: a row whose sizes, fonts and spacing all
 * switch on the wide flag, then a faded divider. The buttons do not change the basket themselves.
 * They pass the row index to the view model's adjust and remove calls, so that index must match
 * the entry's position in the model's list.
 */
// The basket row composable. It draws one line of the basket with its name,
// quantity stepper, total and remove button, followed by a divider.
@Composable
private fun BasketLine(model: MobileViewModel, form: Form, i: Int, e: Entry, wide: Boolean) {
    // The column stacks the row above its divider so that every entry carries its own separator.
    Column {
        // The minimum height keeps touch targets usable: 64 dp when wide and 46 dp otherwise, even
        // when the name fits on one line.
        Row(
            Modifier.fillMaxWidth().heightIn(min = if (wide) 64.dp else 46.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(if (wide) 8.dp else 3.dp)
        ) {
            // Weight 1f gives the name whatever width the fixed controls leave, and long names
            // stop at two lines with an ellipsis.
            Text(
                e.name,
                modifier = Modifier.weight(1f),
                fontSize = if (wide) 16.sp else 12.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Surface(
                shape = MaterialTheme.shapes.extraSmall,
                color = Color(0xFFF4F7FB), border = BorderStroke(1.dp, Line)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // This passes a delta of -1 with the row index, and any lower bound on the
                    // quantity is left to the model.
                    IconButton(
                        { model.adjust(i, -1) },
                        Modifier.size(if (wide) 34.dp else 28.dp)
                    ) {
                        BasketLineMinusIcon(e)
                    }
                    // The decimal point becomes a comma, so "1.5" shows as "1,5". The minimum
                    // width stops the stepper shrinking for single digits.
                    Text(
                        e.qty.replace('.', ','), modifier = Modifier.widthIn(min = 22.dp),
                        fontSize = if (wide) 15.sp else 12.sp, fontWeight = FontWeight.SemiBold
                    )
                    IconButton(
                        { model.adjust(i, 1) },
                        Modifier.size(if (wide) 34.dp else 28.dp)
                    ) {
                        BasketLinePlusIcon(e)
                    }
                }
            }
            // The minimum width keeps totals aligned from row to row.
            Text(
                compactMoney(e.total()), modifier = Modifier.widthIn(min = if (wide) 58.dp else 42.dp),
                fontSize = if (wide) 16.sp else 12.sp, fontWeight = FontWeight.SemiBold
            )
            // Unlike adjust, remove also receives the form.
            IconButton(
                { removeBasketEntry(model, form, i) },
                Modifier.size(if (wide) 34.dp else 28.dp)
            ) {
                // The description includes the entry's name, so screen readers say which line the
                // button removes.
                LineIcon(UiIcon.TRASH, tint = Muted, size = 19.dp, description = "Odebrat ${e.name}")
            }
        }
        HorizontalDivider(color = Line.copy(alpha = 0.65f))
    }
}

/*
 * Builds parts of a tablet point-of-sale screen: a basket entry is removed by handing the view
 * model a copy of the form without it, and a row of three payment options is drawn in a wide or
 * compact layout. The chosen method is not stored here; the caller passes it in and gets each
 * choice back through onSelect.
 */
private fun removeBasketEntry(model: MobileViewModel, form: Form, index: Int) {
    // Entries are kept by position, so only the entry at that index goes, even if another entry is
    // equal to it; an index out of range leaves the list unchanged.
    model.edit(form.copy(entries = form.entries.filterIndexed { i, _ -> i != index }))
}

@Composable
private fun PaymentMethods(method: String, wide: Boolean, onSelect: (String) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(if (wide) 8.dp else 4.dp), verticalAlignment = Alignment.Top) {
        // If method matches none of the ids cash, card or qr, no option is shown as selected.
        listOf(Triple("cash", "Hotově", UiIcon.CASH), Triple("card", "Kartou", UiIcon.CARD), Triple("qr", "QR platba", UiIcon.QR)).forEach { (id, label, icon) ->
            val selected = method == id
            // Each option takes an equal third of the width, and clicking reports its id even when
            // it is already selected.
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .selectable(selected, role = Role.RadioButton, onClick = { onSelect(id) })
                    .testTag("method-$id"),
                shape = MaterialTheme.shapes.extraSmall,
                color = if (selected) Color(0xFF1B3B56) else Color.Transparent,
                border = BorderStroke(1.dp, if (selected) Color(0xFF2C79B6) else Color(0xFF304454)),
            ) {
                // Wide mode stacks a larger icon over the label; compact mode puts them side by
                // side in a fixed 40 dp height.
                if (wide) {
                    Column(Modifier.fillMaxWidth().padding(vertical = 10.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        LineIcon(icon, tint = if (method == id) Color(0xFF7CC4FF) else Color(0xFFACBDCD), size = 25.dp)
                        Text(label, color = Color.White, fontSize = 13.sp)
                    }
                } else {
                    Row(Modifier.fillMaxWidth().height(40.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                        LineIcon(icon, tint = Color(0xFFB6CEE1), size = 17.dp)
                        Spacer(Modifier.width(5.dp))
                        // Only the QR label is shortened to fit the narrow layout; the other
                        // labels stay whole.
                        Text(if (id == "qr") "QR" else label, color = Color.White, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}

/**
 * Writing the state value makes Compose redraw whatever reads it.
 */
private fun setProductsText(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

@Composable
private fun RowScope.ManualItemLabel(wide: Boolean) {
    // Only the wide layout shows the icon and spacer; the narrow one is text at 14 sp.
    if (wide) { LineIcon(UiIcon.PLUS, tint = Color.White, size = 22.dp); Spacer(Modifier.width(10.dp)) }
    Text("Přidat", fontSize = if (wide) 18.sp else 14.sp)
}

@Composable
private fun PosBasketTotal(form: Form) {
    // BigDecimal adds fractional quantities exactly; 2.500 + 1 prints "3.5", and toPlainString
    // turns a stripped 10 (1E+1) back into "10". With no entries the total is "0".
    val count = form.entries.fold(BigDecimal.valueOf(0)) { sum, entry ->
        sum + Money.qty(entry.qty)
    }.stripTrailingZeros().toPlainString()
    Text(
        "$count ks",
        color = Color(0xFF3C678D),
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
    )
}

@Composable
private fun RowScope.PosBasketPayContent(form: Form, wide: Boolean, model: MobileViewModel) {
    // Any method other than "qr" or "card", including an unknown one, shows the cash icon.
    LineIcon(
        when (form.method) {
            "qr" -> UiIcon.QR
            "card" -> UiIcon.CARD
            else -> UiIcon.CASH
        },
        tint = Color.White,
        size = if (wide) 27.dp else 21.dp
    )
    Spacer(Modifier.width(12.dp))
    // While busy, the saving label replaces the amount; maxLines 1 keeps the button one row high.
    Text(
        if (model.busy) "Ukládání…" else "Zaplatit ${compactMoney(PosLogic.previewTotal(form))}",
        fontSize = if (wide) 21.sp else 16.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1
    )
}
