/*
 * Reads the incoming size constraints once and chooses between a two-pane row and a stacked
 * column, handing the same view model and form to both panes in each branch.
 */
package cz.dalvovan.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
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
