/*
 * Builds a versioned JSON snapshot for the mobile client from two response bodies: the user and
 * company payload, and the stored state. It first refuses users with pending legal documents,
 * users with the accountant role, and a state whose data is null, each with a
 * DalvovanApiException. The company block starts as a copy of the stored company, and its gaps are
 * filled from the user payload and then from defaults. Each list is cut down to a fixed set of
 * keys by subsetArray, and the result wraps the snapshot with schemaVersion 1.
 */
package cz.dalvovan.mobile

import org.json.JSONArray
import org.json.JSONObject

object DalvovanBootstrap {
    fun from(meJson: String, stateJson: String): String {
        val me = JSONObject(meJson)
        // A missing pendingLegal array counts as empty, so only a non-empty array blocks.
        if ((me.optJSONArray("pendingLegal") ?: JSONArray()).length() > 0) {
            throw DalvovanApiException("Nejprve na portal.example potvrďte aktuální právní dokumenty.")
        }
        val user = me.getJSONObject("user")
        if (user.optString("role") == "accountant") {
            throw DalvovanApiException("Účetní přístup není určený pro mobilní vystavování dokladů.")
        }

        val state = JSONObject(stateJson)
        // isNull is true for a missing key as well as an explicit JSON null, so either case stops
        // here before getJSONObject could throw.
        if (state.isNull("data")) throw DalvovanApiException("Nejprve dokončete nastavení firmy na portal.example.")
        val data = state.getJSONObject("data")
        val company = me.getJSONObject("company")

        // Round-tripping through toString gives a separate object, so the puts below never change
        // data's own company object.
        val bootstrapCompany = JSONObject((data.optJSONObject("company") ?: JSONObject()).toString())
        bootstrapCompany.copyIfBlank("legal", company, "legal")
        bootstrapCompany.copyIfBlank("brand", company, "brand")
        bootstrapCompany.copyIfBlank("ico", company, "ico")
        bootstrapCompany.copyIfBlank("address", company, "address")
        bootstrapCompany.copyIfBlank("city", company, "city")
        bootstrapCompany.copyIfBlank("zip", company, "zip")
        bootstrapCompany.copyIfBlank("email", company, "email")
        // has() only checks that the key is present, so a stored 0 or false is kept and defaults
        // fill only absent keys.
        if (!bootstrapCompany.has("defaultVatRate")) bootstrapCompany.put("defaultVatRate", 21)
        if (!bootstrapCompany.has("dueDays")) bootstrapCompany.put("dueDays", 14)
        if (!bootstrapCompany.has("expenses")) bootstrapCompany.put("expenses", true)
        if (!bootstrapCompany.has("stock")) bootstrapCompany.put("stock", true)
        // This throws IllegalArgumentException, not DalvovanApiException.
        require(bootstrapCompany.optString("legal").isNotBlank()) { "V ELTARu chybí název firmy." }

        val profile = data.optJSONObject("profile") ?: JSONObject()
        // Each field takes the user's value when the profile value is blank or absent.
        val profileOut = JSONObject()
            .put("id", profile.optString("id").ifBlank { user.optString("id") })
            .put("name", profile.optString("name").ifBlank { user.optString("name") })
            .put("email", profile.optString("email").ifBlank { user.optString("email") })

        // Only expenseCategories has a fallback list; the other absent lists become empty arrays,
        // and tasks is always empty.
        val snapshot = JSONObject()
            .put("company", bootstrapCompany)
            .put("plan", data.optString("plan").ifBlank { "base" })
            .put("profile", profileOut)
            .put("expenseCategories", data.optJSONArray("expenseCategories").subsetArray(listOf("id", "name", "hidden"), defaultCategories()))
            .put("customers", data.optJSONArray("customers").subsetArray(listOf("id", "name", "ico", "dic", "address", "email")))
            .put("stock", data.optJSONArray("stock").subsetArray(listOf("id", "name", "price", "vatRate", "code", "group", "hidden")))
            .put("catalog", data.optJSONArray("catalog").subsetArray(listOf("id", "name", "price", "vatRate", "code", "stockId", "group", "hidden")))
            .put("jobs", data.optJSONArray("jobs").subsetArray(listOf("id", "title", "date", "endDate", "note", "status", "completedAt")))
            .put("tasks", JSONArray())
        return JSONObject().put("schemaVersion", 1).put("snapshot", snapshot).toString()
    }

    /**
     * A target that is already non-blank is never overwritten, and a missing source key writes an
     * empty string.
     */
    private fun JSONObject.copyIfBlank(target: String, source: JSONObject, key: String) {
        if (optString(target).isBlank()) put(target, source.optString(key))
    }

    /**
     * Non-object entries are skipped and null values are dropped, so [{"id":1,"x":2}, 5] with keys
     * [id] yields [{"id":1}]. The fallback is used only when the array itself is absent, so a
     * present empty array stays empty.
     */
    private fun JSONArray?.subsetArray(keys: List<String>, fallback: JSONArray = JSONArray()): JSONArray {
        val source = this ?: return fallback
        val output = JSONArray()
        for (index in 0 until source.length()) {
            val item = source.optJSONObject(index) ?: continue
            val next = JSONObject()
            keys.forEach { key -> if (item.has(key) && !item.isNull(key)) next.put(key, item.get(key)) }
            output.put(next)
        }
        return output
    }

    private fun defaultCategories(): JSONArray {
        val output = JSONArray()
        // Ids are positional, so the third name gets "category-2" and the ids follow the order of
        // categories.
        categories.forEachIndexed { index, name ->
            output.put(JSONObject().put("id", "category-$index").put("name", name).put("hidden", false))
        }
        return output
    }
}
