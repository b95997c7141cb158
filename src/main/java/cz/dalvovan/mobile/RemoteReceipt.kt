/*
 * Converts receipts between a server JSON form and the locally stored LocalDocument form, going
 * both ways. fromLocal reads a stored record's payload through Form.parse, parse reads a server
 * JSONObject, and local builds a Form and serializes it back into a LocalDocument. Item prices and
 * the total are held as Long cents, while the Form carries prices as decimal strings. The one-off
 * customer label is written by fromLocal for a blank name, and local maps it back to "once" mode.
 */
package cz.dalvovan.mobile

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

data class RemoteReceipt(
    val id: String,
    val number: String,
    val type: String,
    val date: String,
    val createdAt: String,
    val total: Long,
    val method: String,
    val customerName: String,
    val customerEmail: String,
    val customerIco: String,
    val customerDic: String,
    val customerAddress: String,
    val items: List<RemoteReceiptItem>,
    val canceled: Boolean,
    val voided: Boolean,
    val voidReason: String,
    val originalNumber: String,
    val returnStockAvailable: Boolean,
    val eetState: String
) {
    val isCorrection: Boolean get() = type == "OD"
    /**
     * Receipts built by fromLocal have both flags false, so any local receipt of kind "UC" reports
     * true here.
     */
    val canVoid: Boolean get() = type == "UC" && !canceled && !voided

    companion object {
        /**
         * The local record has no cancel or void data, so those fields get fixed defaults. A price
         * that Money.cents cannot convert becomes 0 instead of failing the whole receipt.
         */
        fun fromLocal(record: LocalDocument): RemoteReceipt {
            val f = Form.parse(record.payload)
            return RemoteReceipt(
                id = record.id,
                number = record.number,
                type = record.kind,
                date = f.date,
                createdAt = record.createdAt,
                total = record.total,
                method = f.method,
                customerName = f.customer.ifBlank { "Jednorázový zákazník" },
                customerEmail = f.email,
                customerIco = f.customerIco,
                customerDic = f.customerDic,
                customerAddress = f.address,
                items = f.items().map { RemoteReceiptItem(it.name, it.qty, runCatching { Money.cents(it.price) }.getOrDefault(0L), it.vatRate, it.stockId) },
                canceled = false,
                voided = false,
                voidReason = "",
                originalNumber = "",
                returnStockAvailable = f.items().any { it.stockId.isNotBlank() },
                eetState = record.eetState
            )
        }

        /**
         * Missing keys fall back to defaults: empty strings, 0 for total and price, "cash" for
         * method, "1" for qty and 21 for vatRate. A missing customer object leaves every customer
         * field empty.
         */
        fun parse(value: JSONObject): RemoteReceipt {
            val customer = value.optJSONObject("customer") ?: JSONObject()
            val list = value.optJSONArray("items") ?: JSONArray()
            return RemoteReceipt(
                id = value.optString("id"),
                number = value.optString("number"),
                type = value.optString("type"),
                date = value.optString("date"),
                createdAt = value.optString("createdAt"),
                total = value.optLong("total"),
                method = value.optString("method", "cash"),
                customerName = customer.optString("name"),
                customerEmail = customer.optString("email"),
                customerIco = customer.optString("ico"),
                customerDic = customer.optString("dic"),
                customerAddress = customer.optString("address"),
                items = (0 until list.length()).map {
                    // getJSONObject throws JSONException if an array element is not an object, so
                    // one malformed item fails the whole parse.
                    val item = list.getJSONObject(it)
                    RemoteReceiptItem(item.optString("name"), item.optString("qty", "1"), item.optLong("price"), item.optInt("vatRate", 21), item.optString("stockId"))
                },
                canceled = value.optBoolean("canceled"),
                voided = value.optBoolean("voided"),
                voidReason = value.optString("voidReason"),
                originalNumber = value.optString("originalNumber"),
                returnStockAvailable = value.optBoolean("returnStockAvailable"),
                eetState = value.optJSONObject("eet")?.optString("state").orEmpty()
            )
        }
    }

    /**
     * The kind is always written as "UC", whatever type holds. Prices go from cents to a plain
     * decimal string, for example 1250 becomes "12.5" and 1000 becomes "10".
     */
    fun local(profile: CompanyProfile): LocalDocument {
        val form = Form(
            kind = "UC",
            id = id,
            // prices are stored in cents, the form expects a decimal string
            entries = items.map { Entry(it.name, it.qty, BigDecimal(it.price).movePointLeft(2).stripTrailingZeros().toPlainString(), it.vatRate, stockId = it.stockId) },
            date = date,
            duzp = date,
            method = method,
            customerMode = if (customerName.isBlank() || customerName == "Jednorázový zákazník") "once" else "named",
            customer = customerName,
            customerIco = customerIco,
            customerDic = customerDic,
            address = customerAddress,
            email = customerEmail,
            payer = profile.payer,
            defaultVatRate = profile.defaultVatRate,
            companySnapshot = profile.json,
            demoCompany = profile.demo
        )
        // The total is stored as its absolute value. A blank createdAt becomes noon UTC on the
        // receipt date, for example date D gives "DT12:00:00Z". The record is marked "SYNCED".
        return LocalDocument(id, number, "UC", form.json(), kotlin.math.abs(total), createdAt.ifBlank { "${date}T12:00:00Z" }, "SYNCED", eetState)
    }
}
