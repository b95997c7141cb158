/*
 * Ink-tinted 17 dp plus icon whose description carries the entry name.
 */
package cz.dalvovan.mobile

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
fun BasketLinePlusIcon(entry: Entry) = LineIcon(UiIcon.PLUS, tint = Ink, size = 17.dp, description = "Zvýšit množství ${entry.name}")
