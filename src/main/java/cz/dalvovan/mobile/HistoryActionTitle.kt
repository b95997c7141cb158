/*
 * Renders one Compose text: the "name" of the JSON object at index, followed by a fixed suffix.
 */
package cz.dalvovan.mobile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONArray

internal class HistoryActionTitle(private val lines: JSONArray, private val index: Int) {
    /**
     * getJSONObject throws if index is out of range, while optString returns a default when "name"
     * is missing.
     */
    @Composable
    operator fun invoke() { Text(text = lines.getJSONObject(index).optString("name") + " · oprava Kč") }
}
