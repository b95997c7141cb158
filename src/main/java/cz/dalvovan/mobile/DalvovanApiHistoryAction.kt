package cz.dalvovan.mobile

internal suspend fun DalvovanApi.historyAction(kind: String, id: String, command: String) {
    // The id becomes part of the request path, so only plain identifier characters are accepted.
    require(kind in setOf("invoices", "expenses") && Regex("[A-Za-z0-9_-]{1,120}").matches(id))
    // The command string is sent unchanged as the POST body.
    request("/mobile/v1/$kind/$id/action", "POST", command)
}
