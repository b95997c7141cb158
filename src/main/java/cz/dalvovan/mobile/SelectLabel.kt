/*
 * Emits one hard-coded text string as button content inside a RowScope.
 */
package cz.dalvovan.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** TextButton label: select-trigger button text. */
@Composable
fun RowScope.SelectLabel() {
    Text("Vybrat")
}
