/*
 * Serializes an expense form into a JSON command string carrying the form id as operationId. VAT
 * rows are included only for a VAT payer who records VAT on a detailed document.
 */
package cz.dalvovan.mobile

import org.json.JSONArray
import org.json.JSONObject

object MobileExpenseCommand {
    fun from(form: Form): String {
        require(form.kind == "EXP") { "Příkaz není výdaj." }
        val vatRows = JSONArray()
        // The same three-way condition also sets the recordVat flag, so the flag and the rows
        // always agree. When it is false, vatRows is sent as an empty array.
        if (form.documentDetails && form.payer && form.recordVat)
            form.vatRows.forEach { row ->
                val gross = if (row.gross.isBlank() && form.vatRows.size == 1) form.price else row.gross
                vatRows.put(JSONObject().put("gross", gross).put("rate", row.rate).put("vat", row.vat))
            }
        // A blank duzp falls back to the document date.
        return JSONObject()
            .put("operationId", form.id)
            .put("expense", JSONObject()
                .put("amount", form.price)
                .put("date", form.date)
                .put("description", form.name)
                .put("categoryId", form.category)
                .put("method", form.method)
                .put("note", form.note)
                .put("documentDetails", form.documentDetails)
                .put("documentType", form.documentType)
                .put("documentNumber", form.documentNumber)
                .put("supplierName", form.supplierName)
                .put("supplierDic", form.supplierDic)
                .put("recordVat", form.documentDetails && form.payer && form.recordVat)
                .put("duzp", form.duzp.ifBlank { form.date })
                .put("taxRegime", form.expenseTaxRegime)
                .put("vatRows", vatRows))
            .toString()
    }
}
