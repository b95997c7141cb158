/*
 * Renders the product-picking side of a tablet point-of-sale screen: manual item entry, a search
 * field with a scan button, a grid of ranked product tiles and an optional debit-expense button.
 * The typed query is local state that is passed to model.rankedProducts on every recomposition.
 * Tapping a tile or submitting a code goes to the model, whose busy flag disables the tiles and
 * buttons. The wide and dense flags pick the column count, tile sizes, paddings and where the
 * expense button appears.
 */
package cz.dalvovan.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
                OutlinedTextField(query.value, { query.value = it }, Modifier.weight(1f).testTag("product-search"), placeholder = { Text("Zadejte název zboží nebo naskenujte kód") }, leadingIcon = { LineIcon(UiIcon.SEARCH, null, muted) }, shape = MaterialTheme.shapes.small, singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { if (model.scanProductCode(query.value)) query.value = "" }),
                    colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = Color.White, unfocusedContainerColor = Color.White, unfocusedBorderColor = line))
                Surface(onClick = { scanOpen = true }, shape = MaterialTheme.shapes.small, color = ice, border = BorderStroke(1.dp, Color(0xFFB8CDE0)), modifier = Modifier.size(56.dp).testTag("pos-code-scan")) { Box(contentAlignment = Alignment.Center) { LineIcon(UiIcon.SCAN, "Skenovat zboží", teal, 26.dp) } }
                // The button appears here only in the wide dense layout and further down only in
                // the wide non-dense layout, so at most one is shown and the narrow layout shows
                // none.
                if (wide && dense && model.company.expenses) {
                    OutlinedButton({ model.open("EXP") }, Modifier.height(56.dp), enabled = !model.busy, shape = MaterialTheme.shapes.small, colors = ButtonDefaults.outlinedButtonColors(Color.White, ink), border = BorderStroke(1.dp, line)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) { LineIcon(UiIcon.COINS, null, red, 18.dp); Spacer(Modifier.width(9.dp)); Text("Výdaj debetem") }
                    }
                }
            }
            val products = model.rankedProducts(query.value)
            // The empty state has two messages: one when the company has no sellable items at all,
            // another when items exist but none match the query.
            if (products.isEmpty()) Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) { LineIcon(UiIcon.SEARCH, null, muted, 30.dp); Text(if (model.company.sellableItems.isEmpty()) "Položku můžete zadat ručně." else "Žádné odpovídající zboží", color = muted) }
            // Products are split into rows of the column count; for example, seven products in
            // wide mode give a row of four and a row of three.
            products.chunked(if (wide) 4 else 2).forEach { rowItems -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) { rowItems.forEach { product -> Surface(onClick = { model.addProduct(product) }, enabled = !model.busy, shape = MaterialTheme.shapes.medium, color = Color.White, border = BorderStroke(1.dp, line), modifier = Modifier.weight(1f).height(if (wide && dense) 84.dp else if (wide) 116.dp else 88.dp)) { Column(Modifier.padding(if (wide && dense) 12.dp else if (wide) 17.dp else 13.dp), verticalArrangement = Arrangement.SpaceBetween) { Text(product.name, fontSize = if (wide && !dense) 18.sp else 15.sp, fontWeight = FontWeight.Medium, color = ink, maxLines = 2, overflow = TextOverflow.Ellipsis); Text(compactMoney(product.price), fontSize = if (wide && dense) 19.sp else if (wide) 24.sp else 20.sp, fontWeight = FontWeight.Bold, color = ink) } } }
                // Weighted spacers fill a short last row, so a row of three in wide mode gets one
                // spacer and its tiles keep the width of tiles in full rows.
                repeat((if (wide) 4 else 2) - rowItems.size) { Spacer(Modifier.weight(1f)) } } }
            Spacer(Modifier.height(4.dp))
        }
        if (wide && !dense && model.company.expenses) {
            OutlinedButton({ model.open("EXP") }, Modifier.fillMaxWidth().height(54.dp), enabled = !model.busy, shape = MaterialTheme.shapes.small, colors = ButtonDefaults.outlinedButtonColors(Color.White, ink), border = BorderStroke(1.dp, line)) { Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) { LineIcon(UiIcon.COINS, null, red, 20.dp); Spacer(Modifier.width(9.dp)); Text("Výdaj debetem", fontSize = 17.sp) } }
        }
    }

    // Codes from the dialog go to the same scanProductCode as the Done action, and only onDismiss
    // resets scanOpen here.
    if (scanOpen) BarcodeScannerDialog(onDismiss = { scanOpen = false }, onCode = model::scanProductCode)
}
