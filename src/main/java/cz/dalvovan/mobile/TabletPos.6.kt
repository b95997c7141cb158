/*
 * Builds parts of a tablet point-of-sale screen: a basket entry is removed by handing the view
 * model a copy of the form without it, and a row of three payment options is drawn in a wide or
 * compact layout. The chosen method is not stored here; the caller passes it in and gets each
 * choice back through onSelect.
 */
package cz.dalvovan.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
