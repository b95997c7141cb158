/*
 * Draws one basket entry for the point-of-sale screen: a row whose sizes, fonts and spacing all
 * switch on the wide flag, then a faded divider. The buttons do not change the basket themselves.
 * They pass the row index to the view model's adjust and remove calls, so that index must match
 * the entry's position in the model's list.
 */
package cz.dalvovan.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
                color = Color(0xFFF4F7FB), border = BorderStroke(1.dp, line)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // This passes a delta of -1 with the row index, and any lower bound on the
                    // quantity is left to the model.
                    IconButton(
                        { model.adjust(i, -1) },
                        Modifier.size(if (wide) 34.dp else 28.dp)
                    ) {
                        Glyph(Glyphs.Minus, tint = basketLineMinusIcon(e), description = null)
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
                        Glyph(Glyphs.Plus, tint = basketLinePlusIcon(e))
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
                { model.remove(form, i) },
                Modifier.size(if (wide) 34.dp else 28.dp)
            ) {
                // The description includes the entry's name, so screen readers say which line the
                // button removes.
                LineIcon(UiIcon.TRASH, tint = muted, size = 19.dp, description = "Odebrat ${e.name}")
            }
        }
        HorizontalDivider(color = line.copy(alpha = 0.65f))
    }
}
