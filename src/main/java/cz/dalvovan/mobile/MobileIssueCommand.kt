/*
 * Serializes any non-expense form into a JSON command for issuing a document, keyed by the form id
 * as operationId. It packs the customer details, the line items and the payment and tax flags.
 */
package cz.dalvovan.mobile

import org.json.JSONArray
import org.json.JSONObject

object MobileIssueCommand {
    fun from(form: Form): String {
        require(form.kind != "EXP") { "Výdaj není vystavovaný doklad." }
        // Invoices ("FA") send their specific invoiceType, while every other kind is sent as the
        // type itself.
        val type = if (form.kind == "FA") form.invoiceType else form.kind
        // In "once" customer mode the name is blanked, but the ICO, DIČ, address and email are
        // still sent.
        val customer = JSONObject()
            .put("name", if (form.customerMode == "once") "" else form.customer)
            .put("ico", form.customerIco)
            .put("dic", form.customerDic)
            .put("address", form.address)
            .put("email", form.email)
        val items = JSONArray()
        form.items().forEach { item ->
            items.put(JSONObject()
                .put("name", item.name)
                .put("qty", item.qty)
                .put("price", item.price)
                .put("vatRate", item.vatRate)
                .put("stockId", item.stockId)
                .put("taxCategory", item.taxCategory)
                .put("taxBasis", item.taxBasis))
        }
        // Unlike the expense command, duzp is sent as entered with no date fallback. The tax
        // regime is derived from reverseCharge, and advanceCertain is the negation of
        // advanceUncertain.
        return JSONObject()
            .put("operationId", form.id)
            .put("document", JSONObject()
                .put("type", type).put("date", form.date).put("due", form.due)
                .put("duzp", form.duzp)
                .put("method", form.method).put("paymentContext", form.paymentContext)
                .put("customer", customer).put("items", items).put("note", form.note)
                .put("taxRegime", if (form.reverseCharge) "reverse" else "normal")
                .put("saveCustomer", form.saveCustomer)
                .put("advanceCertain", !form.advanceUncertain))
            .toString()
    }
}
