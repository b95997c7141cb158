package cz.dalvovan.mobile

import org.json.JSONObject

internal suspend fun MobileViewModel.saveHistoryAction(
    operationId: String,
    row: JSONObject,
    action: String,
    input: JSONObject,
    reason: String,
    kind: String,
    done: () -> Unit,
) {
    try {
        // getString throws if revision or id is missing; catch reports that message.
        val body = JSONObject()
            .put("operationId", operationId)
            .put("expectedRevision", row.getString("revision"))
            .put("action", action)
            .put("input", input)
            .put("reason", reason)
            .toString()
        api.historyAction(
            kind,
            row.getString("id"),
            body,
        )
        // Runs only after the API call returns without throwing.
        done()
        setNotice("Změna byla uložena do ELTARu.")
        loadHistory()
        refreshEetStatus()
    } catch (error: Exception) {
        setError(error.message ?: "Změnu se nepodařilo uložit.")
    } finally {
        // Busy is cleared on success and on failure.
        setBusy(false)
    }
}
