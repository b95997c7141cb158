/*
 * Holds one document form (its header fields, line entries and VAT rows) as an immutable record
 * and converts it to and from a JSON string. Several constructor defaults are derived from kind
 * and from today's date. parse first builds a default form of the same kind, so any key missing
 * from the JSON keeps the value a freshly created form would have. json and parse use the same key
 * names, and entries and VAT rows travel as nested arrays of objects.
 */
package cz.dalvovan.mobile

import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Some defaults depend on earlier parameters. method is "bank" only when kind is "FA",
 * customerMode is "once" only for "UC", and duzp copies date except for "EXP", where it starts
 * empty. date is today's ISO date in the Europe/Prague zone, and due is that date plus 14 days,
 * rolling across month ends as LocalDate does. Quantities and prices are kept as strings.
 */
data class Form(
    val kind: String,
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val qty: String = "1",
    val price: String = "",
    val entries: List<Entry> = emptyList(),
    val customer: String = "",
    val address: String = "",
    val email: String = "",
    val date: String = LocalDate.now(ZoneId.of("Europe/Prague")).toString(),
    val due: String = LocalDate.now(ZoneId.of("Europe/Prague")).plusDays(14).toString(),
    val method: String = if (kind == "FA") "bank" else "cash",
    val category: String = categories.first(),
    val customerMode: String = if (kind == "UC") "once" else "named",
    val customerId: String = "",
    val customerIco: String = "",
    val customerDic: String = "",
    val saveCustomer: Boolean = false,
    val invoiceType: String = "FA",
    val duzp: String = if (kind == "EXP") "" else date,
    val note: String = "",
    val paymentContext: String = "onsite",
    val payer: Boolean = false,
    val allowReverse: Boolean = false,
    val reverseCharge: Boolean = false,
    val advanceUncertain: Boolean = false,
    val codesEnabled: Boolean = false,
    val defaultVatRate: Int = 21,
    val manualVatRate: Int = 21,
    val manualTaxCategory: String = "zero",
    val manualTaxBasis: String = "",
    val companySnapshot: String = "",
    val demoCompany: Boolean = true,
    val documentDetails: Boolean = false,
    val documentType: String = "",
    val documentNumber: String = "",
    val supplierName: String = "",
    val supplierDic: String = "",
    val recordVat: Boolean = false,
    val expenseTaxRegime: String = "normal",
    val vatRows: List<VatRow> = listOf(VatRow()),
) {
    // Returns the stored entries when there are any. Otherwise it builds one line from the form's
    // own name, qty, price and defaultVatRate: with no entries, name "Lesson", qty "1" and price
    // "500" give a single Entry at rate 21. Callers therefore always see at least one line, and
    // the entries property itself is not changed.
    fun items(): List<Entry> = entries.ifEmpty { listOf(Entry(name, qty, price, defaultVatRate)) }

    // Writes every constructor field under a key equal to its name. Entries are written as stored
    // rather than through items(), so a form with no entries yields an empty array while its
    // single line stays in name, qty and price.
    fun json(): String = JSONObject().apply {
        put("kind", kind); put("id", id); put("name", name); put("qty", qty); put("price", price)
        put("customer", customer); put("address", address); put("email", email)
        put("date", date); put("due", due); put("method", method); put("category", category)
        put("customerMode", customerMode); put("customerId", customerId); put("customerIco", customerIco)
        put("customerDic", customerDic); put("invoiceType", invoiceType)
        put("duzp", duzp); put("note", note); put("paymentContext", paymentContext)
        put("documentType", documentType); put("documentNumber", documentNumber)
        put("supplierName", supplierName); put("supplierDic", supplierDic)
        put("expenseTaxRegime", expenseTaxRegime)
        put("saveCustomer", saveCustomer); put("payer", payer); put("allowReverse", allowReverse)
        put(
            "reverseCharge",
            reverseCharge
        ); put("advanceUncertain", advanceUncertain); put("codesEnabled", codesEnabled)
        put("defaultVatRate", defaultVatRate)
        put("manualVatRate", manualVatRate); put("manualTaxCategory", manualTaxCategory)
        put("manualTaxBasis", manualTaxBasis); put("companySnapshot", companySnapshot)
        put("demoCompany", demoCompany)
        put("documentDetails", documentDetails); put("recordVat", recordVat)
        // Each entry becomes an object with seven keys, the same ones parse reads back into an
        // Entry.
        put("entries", JSONArray().apply {
            entries.forEach {
                put(
                    JSONObject().put("name", it.name).put("qty", it.qty).put("price", it.price)
                        .put("vatRate", it.vatRate).put("taxCategory", it.taxCategory)
                        .put("taxBasis", it.taxBasis).put("stockId", it.stockId)
                )
            }
        })
        // VAT rows are written as they are. parse turns an empty array back into one default row.
        put("vatRows", JSONArray().apply {
            vatRows.forEach {
                put(
                    JSONObject().put("gross", it.gross).put("rate", it.rate).put("vat", it.vat)
                )
            }
        })
    }.toString()

    companion object {
        // getString makes "kind" the only required key, so text without it, or text that is not a
        // JSON object, throws JSONException.
        fun parse(text: String): Form {
            val root = JSONObject(text); val kind = root.getString("kind")
            // default is built only to supply fallbacks. JSON without an id gets a new random
            // UUID, and JSON without date or due gets today and today plus 14 days. A missing
            // entries or vatRows array is read as an empty one.
            val default = Form(kind); val entryArray = root.optJSONArray("entries") ?: JSONArray()
            val vatRowArray = root.optJSONArray("vatRows") ?: JSONArray()
            // A few fields use literal fallbacks matching the constructor defaults instead of
            // default. manualVatRate falls back first to the JSON's own defaultVatRate and only
            // then to 21, so {"kind":"FA","defaultVatRate":12} gives manualVatRate 12. An empty or
            // missing vatRows array becomes a single VatRow().
            return Form(
                kind = root.optString("kind", default.kind),
                id = root.optString("id", default.id),
                name = root.optString("name", default.name),
                qty = root.optString("qty", default.qty),
                price = root.optString("price", default.price),
                entries = (0 until entryArray.length()).map { index ->
                    entryArray.getJSONObject(
                        index
                    ).let {
                        // A missing entry key becomes an empty string, except qty, which becomes
                        // "1", vatRate, which becomes 21, and taxCategory, which becomes "zero".
                        Entry(
                            it.optString("name"),
                            it.optString("qty", "1"),
                            it.optString("price"),
                            it.optInt("vatRate", 21),
                            it.optString("taxCategory", "zero"),
                            it.optString("taxBasis"),
                            it.optString("stockId")
                        )
                    }
                },
                customer = root.optString("customer", default.customer),
                address = root.optString("address", default.address),
                email = root.optString("email", default.email),
                date = root.optString("date", default.date),
                due = root.optString("due", default.due),
                method = root.optString("method", default.method),
                category = root.optString("category", default.category),
                customerMode = root.optString("customerMode", default.customerMode),
                customerId = root.optString("customerId", default.customerId),
                customerIco = root.optString("customerIco", default.customerIco),
                customerDic = root.optString("customerDic", default.customerDic),
                saveCustomer = root.optBoolean("saveCustomer", default.saveCustomer),
                invoiceType = root.optString("invoiceType", default.invoiceType),
                duzp = root.optString("duzp", default.duzp),
                note = root.optString("note", default.note),
                paymentContext = root.optString(
                    "paymentContext",
                    default.paymentContext
                ),
                payer = root.optBoolean("payer", default.payer),
                allowReverse = root.optBoolean("allowReverse", default.allowReverse),
                reverseCharge = root.optBoolean("reverseCharge", default.reverseCharge),
                advanceUncertain = root.optBoolean("advanceUncertain", default.advanceUncertain),
                codesEnabled = root.optBoolean("codesEnabled", default.codesEnabled),
                defaultVatRate = root.optInt("defaultVatRate", 21),
                manualVatRate = root.optInt("manualVatRate", root.optInt("defaultVatRate", 21)),
                manualTaxCategory = root.optString("manualTaxCategory", "zero"),
                manualTaxBasis = root.optString("manualTaxBasis"),
                companySnapshot = root.optString("companySnapshot"),
                demoCompany = root.optBoolean("demoCompany", true),
                documentDetails = root.optBoolean("documentDetails", default.documentDetails),
                documentType = root.optString("documentType", default.documentType),
                documentNumber = root.optString("documentNumber", default.documentNumber),
                supplierName = root.optString("supplierName", default.supplierName),
                supplierDic = root.optString("supplierDic", default.supplierDic),
                expenseTaxRegime = root.optString("expenseTaxRegime", default.expenseTaxRegime),
                recordVat = root.optBoolean("recordVat", default.recordVat),
                vatRows = if (vatRowArray.length() == 0) listOf(VatRow()) else (0 until vatRowArray.length()).map { index ->
                    vatRowArray.getJSONObject(
                        index
                    ).let { VatRow(it.optString("gross"), it.optInt("rate", 21), it.optString("vat")) }
                },
            )
        }
    }
}
