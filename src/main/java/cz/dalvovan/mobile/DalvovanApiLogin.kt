package cz.dalvovan.mobile

import org.json.JSONObject

internal suspend fun DalvovanApi.login(email: String, password: String): DalvovanLoginResult {
    require(email.isNotBlank() && password.isNotBlank()) { "Vyplňte e-mail a heslo." }
    // A stale cookie from an earlier session must not be sent with the new login.
    sessionCookie = null
    try {
        val login = request("/auth/login", "POST", JSONObject()
            .put("email", email.trim())
            .put("password", password)
            .put("remember", false).toString())
        // Later requests depend on this cookie, so a login without one counts as failed.
        sessionCookie = DalvovanApi.extractSessionCookie(login.headers)
            ?: throw DalvovanApiException("Přihlášení nevrátilo zabezpečenou relaci. Zkuste to znovu.")
        val user = request("/auth/me").body
        val state = request("/state").body
        val eet = EetStatus.parse(request("/mobile/v1/eet/status").body)
        return DalvovanLoginResult(DalvovanBootstrap.from(user, state), eet)
    } catch (error: Exception) {
        // Any failure, even after a successful login, ends the half-built session before the error
        // is rethrown.
        bestEffortLogout()
        throw error
    }
}
