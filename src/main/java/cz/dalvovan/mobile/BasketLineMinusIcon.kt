/*
 * Draws a muted 17 dp minus icon whose spoken description includes the entry name.
 */
package cz.dalvovan.mobile

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
fun BasketLineMinusIcon(entry: Entry) = LineIcon(UiIcon.MINUS, tint = Muted, size = 17.dp, description = "Snížit množství ${entry.name}")
