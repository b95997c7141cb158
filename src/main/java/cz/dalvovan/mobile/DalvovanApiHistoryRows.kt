package cz.dalvovan.mobile

import org.json.JSONObject

internal suspend fun DalvovanApi.history(kind: String): List<JSONObject> {
    // The kind becomes part of the path, so only the two known collections pass.
    require(kind in setOf("invoices", "expenses"))
    // The call throws if the response has no "rows" array.
    val rows = JSONObject(request("/mobile/v1/$kind").body).getJSONArray("rows")
    return (0 until rows.length()).map { rows.getJSONObject(it) }
}
