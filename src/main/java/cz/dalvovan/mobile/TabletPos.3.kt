/*
 * Renders a card for entering a manual line item with name, quantity and unit price fields, an add
 * button, and VAT controls shown only when form.payer is set. Every edit sends model.edit a copy
 * of the whole form with one field changed, so the view model owns the state and this UI redraws
 * from it. Adding runs model.add and then clears focus, either from the button or from the price
 * field's trailing action.
 */
package cz.dalvovan.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
private fun ManualItem(model: MobileViewModel, form: Form, wide: Boolean) {
    val focus = LocalFocusManager.current
    Surface(shape = MaterialTheme.shapes.medium, color = Color.White, border = BorderStroke(1.dp, line)) {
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
                ItemAddLabel(wide)
            }
            if (form.payer) {
                // The rate is an Int but option keys are strings, so 12 is shown as "12" and a
                // picked "0" is stored as 0.
                SelectField("DPH", form.manualVatRate.toString(), listOf("21" to "21 %", "12" to "12 %", "0" to "0 %"), { model.edit(form.copy(manualVatRate = it.toInt())) })
                // The supply type and legal basis fields appear only at the 0 % rate.
                if (form.manualVatRate == 0) {
                    SelectField("Druh plnění", form.manualTaxCategory, listOf("zero" to "Nulová sazba", "exempt-deduct" to "Osvobozeno s nárokem", "exempt-no-deduct" to "Osvobozeno bez nároku"), { model.edit(form.copy(manualTaxCategory = it)) })
                    Input("Právní důvod", form.manualTaxBasis, { model.edit(form.copy(manualTaxBasis = it)) })
                }
            }
        }
    }
}
