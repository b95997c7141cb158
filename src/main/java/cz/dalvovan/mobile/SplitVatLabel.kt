/*
 * Provides the fixed text shown in a button's row content, with default text styling.
 */
package cz.dalvovan.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** TextButton label: "Rozdělit DPH do více sazeb". */
@Composable
fun RowScope.SplitVatLabel() {
    Text("Rozdělit DPH do více sazeb")
}
