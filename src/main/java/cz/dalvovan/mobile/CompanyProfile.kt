/*
 * Wraps a validated company-settings JSON and exposes company details, sellable items and expense
 * categories as getters that read the parsed snapshot again on each access. New instances come
 * only from parse, which validates the schema and unwraps an optional "bootstrap" object;
 * signedOut builds a minimal profile through the same path. The item getters build on each other:
 * inventoryItems feeds both catalogItems and sellableItems. fresh, bind and bindDraft copy the
 * profile's VAT, reverse-charge, code and snapshot settings into a Form.
 */
package cz.dalvovan.mobile

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

// JSON wrapper nastavení firmy ve schématu 1.
class CompanyProfile private constructor(
    val json: String,
    val demo: Boolean,
) {
    /**
     * The constructor is private, so json has already passed the checks in parse and has
     * "snapshot" and "company" objects.
     */
    private val envelope = JSONObject(json)
    private val snapshot = envelope.getJSONObject("snapshot")
    private val company = snapshot.getJSONObject("company")

    val legal: String get() = company.getString("legal")
    /**
     * A blank or missing brand falls back to the legal name.
     */
    val brand: String get() = company.optString("brand").ifBlank { legal }
    val ico: String get() = company.optString("ico")
    val dic: String get() = company.optString("dic")
    /**
     * Blank parts are dropped, so a missing zip yields "address, city" with no empty field between
     * the commas.
     */
    val address: String get() = listOf(company.optString("address"), company.optString("zip"), company.optString("city"))
        .filter { it.isNotBlank() }.joinToString(", ")
    val registryNote: String get() = if (company.optString("registryType") == "trade") "Zapsán v živnostenském rejstříku" else ""
    val bank: String get() = company.optString("bank")
    val payer: Boolean get() = company.optBoolean("vat")
    /**
     * Reverse charge counts only for VAT payers, even if allowReverseCharge is set.
     */
    val reverse: Boolean get() = payer && company.optBoolean("allowReverseCharge")
    val defaultVatRate: Int get() = company.optInt("defaultVatRate", 21)
    val dueDays: Long get() = company.optLong("dueDays", 14)
       /**
        * True only when the snapshot's plan is exactly "plus".
        */
       val codes: Boolean get() = snapshot.optString("plan") == "plus"

    val expenses: Boolean get() = company.optBoolean("expenses", true)
    val jobsEnabled: Boolean get() = company.optBoolean("jobsEnabled", true)
    val stockEnabled: Boolean get() = company.optBoolean("stock", true)
    val worker: String get() = snapshot.optJSONObject("profile")?.optString("name").orEmpty().ifBlank { "Uživatel" }

    private fun rows(key: String): List<JSONObject> {
        val array = snapshot.optJSONArray(key) ?: return emptyList()
        return (0 until array.length()).map(array::getJSONObject)
    }
      val customers: List<LocalCustomer> get() = rows("customers").map {
        LocalCustomer(it.getString("id"), it.getString("name"), it.optString("ico"), it.optString("dic"), it.optString("address"), it.optString("email"))
    }
     /**
      * Each inventory item uses its own id as its stockId; hidden or zero-priced rows are dropped,
      * and the list is empty when stock is off.
      */
     private val inventoryItems: List<ProfileItem> get() = if (stockEnabled) {
        rows("stock").filter { !it.optBoolean("hidden") && it.optLong("price") > 0 }.map {
            ProfileItem(it.getString("id"), it.getString("name"), it.getLong("price"), it.optInt("vatRate", defaultVatRate), it.getString("id"), it.optString("code"), it.optString("group", "Ostatní"))
        }
    } else emptyList()
    /**
     * A catalog row linked to stock is kept only if that stock id is among the current inventory
     * items.
     */
    val catalogItems: List<ProfileItem> get() {
        return rows("catalog")
            .filter { !it.optBoolean("hidden") && it.optLong("price") > 0 }
            .filter { it.optString("stockId").isBlank() || inventoryItems.any { inventory -> inventory.id == it.optString("stockId") } }
            .map { ProfileItem(it.getString("id"), it.getString("name"), it.getLong("price"), it.optInt("vatRate", defaultVatRate), it.optString("stockId"), it.optString("code"), it.optString("group", "Ostatní")) }
    }
    /**
     * Inventory [s1] and catalog [c1 linked to s1, c2 unlinked, c3 linked to s9] give catalogItems
     * [c1, c2] and sellable [s1, c2], because c1 is covered by s1.
     */
    val sellableItems: List<ProfileItem> get() {
        val inventory = inventoryItems
        val linked = inventory.map { it.id }.toHashSet()
        return inventory + catalogItems.filter { it.stockId.isBlank() || it.stockId !in linked }
    }
    val stockItems: List<ProfileItem> get() = sellableItems
    /**
     * Input is trimmed and compared case-insensitively; items with a blank code never match, and
     * the first match in sellable order wins.
     */
    fun productByCode(value: String): ProfileItem? {
        val normalized = value.trim()
        return sellableItems.firstOrNull { it.code.isNotBlank() && it.code.equals(normalized, true) }
    }

       /**
        * Reads the array with getJSONArray, so the key must be present; hidden categories are
        * skipped and each pair is (id, name).
        */
       val categories: List<Pair<String, String>> get() = snapshot.getJSONArray("expenseCategories")
        .let { array -> (0 until array.length()).map(array::getJSONObject) }
        .filter { !it.optBoolean("hidden") }.map { it.getString("id") to it.getString("name") }

    fun fresh(kind: String): Form {
        // Due date is the form date plus dueDays, so with 14 days a form dated the 1st is due on
        // the 15th; the category is the first visible one, or empty.
        val form = bind(Form(kind))
        return form.copy(
            due = LocalDate.parse(form.date).plusDays(dueDays).toString(),
            category = categories.firstOrNull()?.first.orEmpty(),
        )
    }
    /**
     * A form's reverseCharge survives only if the profile allows it, and manualVatRate is reset to
     * the default rate.
     */
    fun bind(f: Form) = f.copy(payer = payer, allowReverse = reverse, reverseCharge = f.reverseCharge && reverse, codesEnabled = codes, defaultVatRate = defaultVatRate, manualVatRate = defaultVatRate, companySnapshot = json, demoCompany = demo)
    fun bindDraft(f: Form): Form {
        // A draft's category is matched by id first, then by name and turned into the id, else it
        // falls back to the first category or empty.
        val validCategory = categories.firstOrNull { it.first == f.category }?.first
            ?: categories.firstOrNull { it.second == f.category }?.first
            ?: categories.firstOrNull()?.first.orEmpty()
        val currentStock = inventoryItems.map { it.id }.toHashSet()
        return bind(f).copy(
            category = validCategory,
            entries = f.entries.map { entry -> if (entry.stockId.isBlank() || entry.stockId in currentStock) entry else entry.copy(stockId = "") },
        )
    }
    companion object {
        fun signedOut(): CompanyProfile = parse(JSONObject().put("schemaVersion", 1).put("snapshot", JSONObject().put("company", JSONObject().put("legal", "DALVOVAN").put("jobsEnabled", false)).put("expenseCategories", JSONArray())).toString())

        fun parse(json: String, demo: Boolean = false): CompanyProfile {
            val wrapper = JSONObject(json)
            val root = wrapper.optJSONObject("bootstrap") ?: wrapper
            // A missing schemaVersion, snapshot, company or legal name makes the get calls throw
            // before these checks are reached.
            require(root.getInt("schemaVersion") == 1) { "Nastavení firmy má nepodporovanou verzi." }
            val company = root.getJSONObject("snapshot").getJSONObject("company")
            require(company.getString("legal").isNotBlank()) { "Chybí název firmy z ELTARu." }
            // The defaults 21 and 14 pass these checks, so the keys may be left out.
            require(company.optInt("defaultVatRate", 21) in listOf(0, 12, 21)) { "Neplatná výchozí sazba DPH." }
            require(company.optLong("dueDays", 14) in listOf(7L, 14L, 21L, 30L)) { "Neplatná splatnost faktur." }
   // Stores the unwrapped root, so json never holds the "bootstrap" wrapper.
   return CompanyProfile(root.toString(), demo)        }
    }
}
