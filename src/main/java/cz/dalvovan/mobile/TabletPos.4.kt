/*
 * Renders the point-of-sale basket panel: a header with the number of receipt lines, then either a
 * scrollable list of lines or an empty-state hint, then a navy footer with the total, the pay
 * button and the payment method picker. One `wide` flag switches every size, padding and spacing,
 * and some texts, between a roomy and a compact layout. The panel keeps no state of its own apart
 * from the list's scroll position. Paying calls save on the view model, and choosing a method
 * sends a copied form to edit.
 */
package cz.dalvovan.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
    Surface(modifier, shape = MaterialTheme.shapes.medium, color = Color.White, border = BorderStroke(1.dp, line)) {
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
                Surface(shape = MaterialTheme.shapes.extraSmall, color = ice) {
                    // Number of lines on the current receipt
                    Text(
                        form.entries.size.toString(),
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        fontWeight = FontWeight.SemiBold,
                    )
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
                            Text("Zatím prázdný doklad", color = muted, fontSize = 16.sp)
                            Text("Vyberte zboží nebo přidejte položku.", color = muted, fontSize = 12.sp)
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
                    .background(navy, MaterialTheme.shapes.medium)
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
                // While model.busy is true the button is disabled and shows only an ellipsis, so
                // it cannot be pressed a second time during a save. The test tag lets UI tests
                // find this button.
                Button(
                    onClick = { focusManager.clearFocus(); model.save() },
                    modifier = Modifier.fillMaxWidth().height(if (wide) 62.dp else 50.dp).testTag("pos-pay"),
                    enabled = !model.busy,
                    shape = MaterialTheme.shapes.small,
                ) {
                    Text(
                        if (model.busy) "…" else "Zaplatit ${compactMoney(PosLogic.previewTotal(form))}",
                        fontSize = if (wide) 20.sp else 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // The form is never changed in place. A new payment method produces a copy of the
                // form, which goes to edit.
                PaymentMethods(form.method, wide) { model.edit(form.copy(method = it)) }
            }
        }
    }
}
