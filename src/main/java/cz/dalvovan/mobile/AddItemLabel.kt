/*
 * Emits constant button text; the RowScope receiver limits calls to row content.
 */
package cz.dalvovan.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** TextButton label: "+ Přidat položku" add-line button. */
@Composable
fun RowScope.AddItemLabel() {
    Text("+ Přidat položku")
}
