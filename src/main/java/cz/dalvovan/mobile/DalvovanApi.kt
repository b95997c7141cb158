/*
 * Talks to a JSON HTTPS API for a field-service app and keeps one session cookie for every call
 * after login. `login` clears any old cookie, posts the credentials and takes the cookie from the
 * `Set-Cookie` headers. It then loads the user, state and status, and calls best-effort logout on
 * any failure. Each public operation runs on `Dispatchers.IO`, refuses to run without a cookie and
 * sends its call through `request`, which turns HTTP statuses and network exceptions into
 * `DalvovanApiException` with a retryable flag. `documentPdf` uses its own connection for binary
 * data, and `emailDocument` downloads that PDF before uploading it as base64.
 */
package cz.dalvovan.mobile

import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * One instance holds at most one session cookie, so two logins on the same instance overwrite each
 * other's session.
 */
class DalvovanApi(private val baseUrl: String = "https://service.example/api") : DalvovanApiClient {
    /**
     * Marked volatile so a cookie written on one IO thread is seen by coroutines that resume on
     * other threads. Null means logged out.
     */
    @Volatile
    private var sessionCookie: String? = null

    init {
        // `URL(baseUrl)` throws for a string it cannot parse, and `require` throws
        // `IllegalArgumentException` for a parsed URL whose protocol is, for example, "http".
        // Either way construction fails.
        require(URL(baseUrl).protocol == "https") { "DALVOVAN API musí používat HTTPS." }
    }

    override suspend fun login(email: String, password: String): DalvovanLoginResult = withContext(Dispatchers.IO) {
        require(email.isNotBlank() && password.isNotBlank()) { "Vyplňte e-mail a heslo." }
        // Clearing first means the login request carries no `Cookie` header and a failed login
        // never leaves an earlier session active. It also means the catch below posts a logout
        // only if this login already set a new cookie.
        sessionCookie = null
        try {
            val login = request("/auth/login", "POST", JSONObject()
                .put("email", email.trim())
                .put("password", password)
                .put("remember", false).toString())
            // The Elvis branch throws when no header value holds the expected session cookie, even
            // if the login status was 2xx.
            sessionCookie = extractSessionCookie(login.headers)
                ?: throw DalvovanApiException("Přihlášení nevrátilo zabezpečenou relaci. Zkuste to znovu.")
            // These three calls already carry the new cookie. If any of them fails, the whole
            // login is undone by the catch.
            val user = request("/auth/me").body
            val state = request("/state").body
            val eet = EetStatus.parse(request("/mobile/v1/eet/status").body)
            return@withContext DalvovanLoginResult(DalvovanBootstrap.from(user, state), eet)
        } catch (error: Exception) {
            // `require` on the credentials runs before the try, so blank input throws without a
            // logout call. Any later error is rethrown unchanged after the cookie is cleared.
            bestEffortLogout()
            throw error
        }
    }

    override suspend fun logout() = withContext(Dispatchers.IO) {
        bestEffortLogout()
    }

    override suspend fun jobs(): JobList = withContext(Dispatchers.IO) {
            if (sessionCookie == null) throw DalvovanApiException("Nejprve se přihlaste.")
            val value = JSONObject(request("/mobile/v1/jobs").body)
            val rows = value.getJSONArray("rows")
            // A missing "enabled" field counts as true. A missing "rows" makes `getJSONArray`
            // throw `JSONException`, which is not wrapped in `DalvovanApiException`.
            val enabled = value.optBoolean("enabled", true)
            JobList(enabled, List(rows.length()) { FieldJob.parse(rows.getJSONObject(it)) })
        }

    override suspend fun completeJob(id: String, command: String): FieldJob = withContext(Dispatchers.IO) {
            if (sessionCookie == null) throw DalvovanApiException("Nejprve se přihlaste.")
            // `Uri.encode` percent-escapes the id so it stays one path segment. For example, "a/b"
            // becomes "a%2Fb".
            val encoded = Uri.encode(id)
            // `command` is sent as the request body unchanged, so the caller must pass serialized
            // JSON.
            val value = JSONObject(request("/mobile/v1/jobs/$encoded/completion", "POST", command).body)
            FieldJob.parse(value.getJSONObject("job"))
        }

    override suspend fun eetStatus(): EetStatus = withContext(Dispatchers.IO) {
            if (sessionCookie == null) throw DalvovanApiException("Nejprve se přihlaste.")
            EetStatus.parse(request("/mobile/v1/eet/status").body)
        }

    override suspend fun issueDocument(command: String): DalvovanIssueResult = withContext(Dispatchers.IO) {
            if (sessionCookie == null) throw DalvovanApiException("", retryable = true)
            val value = JSONObject(request(path = "/mobile/v1/documents/issue", method = "POST", body = command).body)
            val document = value.optJSONObject("document")
                ?: throw DalvovanApiException("DALVOVAN nevrátil potvrzený doklad.", retryable = true)
            val operationId = document.optString("id")
            val number = document.optString("number")
            // -1 marks a missing total. A total of 0 is accepted, but any negative value fails the
            // check below.
            val total = document.optLong("total", -1)
            if (operationId.isBlank() || number.isBlank() || total < 0) {
                throw DalvovanApiException("DALVOVAN vrátil neúplné potvrzení dokladu.", retryable = true)
            }
            // The "eet" block is optional, so `eetStatus` stays null when the response has none.
            val eetPayload = value.optJSONObject("eet")
            val eetStatus = eetPayload?.let { status ->
                EetDocumentStatus(
                    required = status.optBoolean("required"),
                    state = status.optString("state"),
                    pok = status.optString("pok"),
                    message = status.optString("message"),
                )
            }
            DalvovanIssueResult(
                id = operationId,
                number = number,
                total = total,
                repeated = value.optBoolean("repeated", false),
                eet = eetStatus,
            )
        }

    /**
     * Loads the document's PDF through the authenticated HTTPS session and checks
     * its content type, size and header before returning it.
     */
    override suspend fun documentPdf(documentId: String): ByteArray = withContext(Dispatchers.IO) {
            // A separate connection is used because `request` decodes the body as UTF-8 text,
            // which would corrupt binary PDF bytes. The read timeout here is also longer than the
            // 18 s in `request`.
            if (sessionCookie == null) {
                throw DalvovanApiException("", retryable = true)
            }
            // Only 1 to 120 letters, digits, '_' or '-' are accepted, so the id goes into the path
            // without encoding. "A-12_b" passes, while "a/b" or "" throw
            // `IllegalArgumentException`, which the catches below never see.
            require(documentId.matches(Regex("[A-Za-z0-9_-]{1,120}"))) { "Doklad nemá platnou identitu." }
            val opened = URL("${baseUrl.trimEnd('/')}/mobile/v1/documents/$documentId/pdf")
                .openConnection() as HttpURLConnection
            opened.requestMethod = "GET"
            opened.connectTimeout = 12_000
            opened.readTimeout = 25_000
            // With redirects off, a 3xx response falls into the non-2xx branch as an error, and
            // the cookie is never sent to a redirect target.
            opened.instanceFollowRedirects = false
            opened.setRequestProperty("Accept", "application/pdf")
            opened.setRequestProperty("User-Agent", "DALVOVAN-Android/1.0.2")
            sessionCookie?.let { opened.setRequestProperty("Cookie", it) }
            return@withContext try {
                val status = opened.responseCode
                if (status !in 200..299) {
                    // The error body is capped at 512 KiB. A null error stream leaves `failure`
                    // null, so the JSON parse fails and the status text is used instead.
                    val failure = opened.errorStream?.use { readLimited(it, 512 * 1024) }
                    val message = runCatching { JSONObject(failure.orEmpty()).optString("error") }
                        .getOrDefault("")
                        .ifBlank { httpMessage(status) }
                    // 5xx, 408, 425 and 429 are marked retryable. For example, 503 is retryable
                    // and 404 is not.
                    val retryable = status in 500..599 || status in listOf(408, 425, 429)
                    throw DalvovanApiException(message, retryable)
                }
                // Lowercasing and `startsWith` accept values such as "Application/PDF" or
                // "application/pdf; name=x".
                val contentType = opened.contentType.orEmpty().lowercase()
                if (!contentType.startsWith("application/pdf")) {
                    throw DalvovanApiException("DALVOVAN nevrátil PDF dokladu.", retryable = true)
                }
                val bytes = opened.inputStream.use {
                    readBytesLimited(it, 5 * 1024 * 1024)
                }
                // The first five bytes must be the ASCII "%PDF-" header, so any body shorter than
                // five bytes is rejected.
                if (bytes.size < 5 || !bytes.copyOfRange(0, 5).contentEquals("%PDF-".toByteArray(Charsets.US_ASCII))) {
                    throw DalvovanApiException("Stažený doklad není platné PDF.", retryable = true)
                }
                bytes
            } catch (error: DalvovanApiException) {
                throw error
            } catch (_: UnknownHostException) {
                throw DalvovanApiException("PDF nelze načíst bez připojení k ELTARu.", retryable = true)
            } catch (_: SocketTimeoutException) {
                throw DalvovanApiException("Vytvoření PDF trvalo příliš dlouho. Zkuste to znovu.", retryable = true)
            } catch (_: SSLException) {
                throw DalvovanApiException("Zabezpečené spojení s ELTARem se nepodařilo ověřit.", retryable = true)
            } catch (_: IOException) {
                throw DalvovanApiException("Spojení s ELTARem se přerušilo. Požadavek můžete bezpečně zopakovat.", retryable = true)
            } catch (_: Exception) {
                throw DalvovanApiException("PDF dokladu se nepodařilo načíst.")
            } finally {
                // The connection is disconnected on success and on every failure path.
                opened.disconnect()
            }
        }

    /**
     * Downloads the document's PDF and asks DALVOVAN to send it to the recipient by e-mail.
     */
    override suspend fun emailDocument(
        documentId: String,
        documentNumber: String,
        recipient: String,
        subject: String,
        message: String,
    ) = withContext(Dispatchers.IO) {
            if (sessionCookie == null) {
                throw DalvovanApiException("", retryable = true)
            }
            val email = recipient.trim().lowercase()
            require(email.matches(Regex("^\\S+@\\S+\\.\\S+$"))) { "Zkontrolujte e-mail zákazníka." }
            // The PDF is fetched and checked before anything is sent. If the download fails, no
            // e-mail request is made.
            val pdf = documentPdf(documentId)
            val payload = JSONObject()
                .put("recipient", email)
                .put("subject", subject)
                .put("message", message)
                .put("documentId", documentId)
                .put("documentNumber", documentNumber)
                .put("pdfBase64", Base64.encodeToString(pdf, Base64.NO_WRAP))
                .toString()
            // The response body is ignored. Only the success or failure of the call matters here.
            request("/documents/email", "POST", payload)
            Unit
        }

    override suspend fun createExpense(command: String): DalvovanExpenseResult = withContext(Dispatchers.IO) {
            if (sessionCookie == null) {
                throw DalvovanApiException("", retryable = true)
            }
            val value = JSONObject(request("/mobile/v1/expenses/create", "POST", command).body)
            val expense = value.optJSONObject("expense")
                ?: throw DalvovanApiException("DALVOVAN nevrátil potvrzený výdaj.", retryable = true)
            // Unlike `issueDocument`, which reads its id from the nested document, the operation
            // id is read from the top level of the response.
            val operationId = value.optString("operationId")
            val number = expense.optString("number")
            // -1 marks a missing amount, so a negative amount fails the check below.
            val amount = expense.optLong("amount", -1)
            if (operationId.isBlank() || number.isBlank() || amount < 0) {
                throw DalvovanApiException("DALVOVAN vrátil neúplné potvrzení výdaje.", retryable = true)
            }
            DalvovanExpenseResult(operationId, number, amount, value.optBoolean("repeated", false))
        }

    override suspend fun receipts(): List<RemoteReceipt> = withContext(Dispatchers.IO) {
            if (sessionCookie == null) {
                throw DalvovanApiException("", retryable = true)
            }
            val value = JSONObject(request("/mobile/v1/receipts?limit=500").body)
            // A missing "receipts" array gives an empty list instead of an error.
            val rows = value.optJSONArray("receipts") ?: JSONArray()
            List(rows.length()) { index -> RemoteReceipt.parse(rows.getJSONObject(index)) }
        }

    override suspend fun history(kind: String): List<JSONObject> = withContext(Dispatchers.IO) {
            if (sessionCookie == null) {
                throw DalvovanApiException("Přihlaste se k načtení historie.", retryable = true)
            }
            // `kind` is placed in the path, so only these two values pass. Any other value throws
            // `IllegalArgumentException`.
            require(kind in setOf("invoices", "expenses"))
            val rows = JSONObject(request("/mobile/v1/$kind").body).getJSONArray("rows")
            (0 until rows.length()).map { rows.getJSONObject(it) }
        }

    override suspend fun historyAction(kind: String, id: String, command: String) = withContext(Dispatchers.IO) {
            if (sessionCookie == null) {
                throw DalvovanApiException("Přihlaste se k úpravě dokladu.", retryable = true)
            }
            // The id becomes part of the request path, so only plain identifier characters are accepted.
            require(kind in setOf("invoices", "expenses") && Regex("[A-Za-z0-9_-]{1,120}").matches(id))
            request("/mobile/v1/$kind/$id/action", "POST", command)
            Unit
        }

    override suspend fun voidReceipt(
        documentId: String,
        operationId: String,
        date: String,
        reason: String,
        settlement: String,
        method: String,
        returnStock: Boolean,
    ): DalvovanVoidResult = withContext(Dispatchers.IO) {
            if (sessionCookie == null) {
                throw DalvovanApiException("", retryable = true)
            }
            // The same identifier rule as in `documentPdf` keeps `documentId` usable as a raw path
            // segment.
            require(documentId.matches(Regex("[A-Za-z0-9_-]{1,120}"))) { "Účtenka nemá platnou identitu." }
            // The void command is built here from the parameters. Only `reason` is trimmed, and
            // the other strings are sent as given.
            val command = JSONObject()
                .put("operationId", operationId)
                .put(
                    "void",
                    JSONObject()
                        .put("date", date)
                        .put("reason", reason.trim())
                        .put("settlement", settlement)
                        .put("method", method)
                        .put("returnStock", returnStock),
                )
                .toString()
            val value = JSONObject(
                request("/mobile/v1/receipts/$documentId/void", "POST", command).body,
            )
            // Both the original and the correction receipt must be present. If either is missing,
            // the call fails as retryable even though the server answered 2xx.
            val original = value.optJSONObject("original")
                ?: throw DalvovanApiException("DALVOVAN nevrátil původní účtenku.", retryable = true)
            val correction = value.optJSONObject("correction")
                ?: throw DalvovanApiException("DALVOVAN nevrátil opravný doklad.", retryable = true)
            val receiptEet = value.optJSONObject("eet")?.let { status ->
                EetDocumentStatus(
                    required = status.optBoolean("required"),
                    state = status.optString("state"),
                    pok = status.optString("pok"),
                    message = status.optString("message"),
                )
            }
            DalvovanVoidResult(
                original = RemoteReceipt.parse(original),
                correction = RemoteReceipt.parse(correction),
                repeated = value.optBoolean("repeated"),
                eet = receiptEet,
            )
        }

    /**
     * Clearing the cookie in `finally` happens after the logout request, so that request still
     * carries the cookie. The local session ends even when the server call fails.
     */
    private fun bestEffortLogout() {
        try {
            // With no cookie there is nothing to end, so no request is sent.
            if (sessionCookie != null) {
                request("/auth/logout", "POST", "{}")
            }
        } catch (_: Exception) {
            // Logout is best effort; the session is cleared in any case.
        } finally {
            sessionCookie = null
        }
    }

    private fun request(path: String, method: String = "GET", body: String? = null): ApiResponse {
        var connection: HttpURLConnection? = null
        try {
            // A trailing slash on `baseUrl` is trimmed, so every path must start with '/'. For
            // example, ".../api/" plus "/state" gives ".../api/state".
            val endpoint = URL("${baseUrl.trimEnd('/')}$path")
            connection = endpoint.openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.connectTimeout = 12_000
            connection.readTimeout = 18_000
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "DALVOVAN-Android/1.0.2")
            sessionCookie?.let { connection.setRequestProperty("Cookie", it) }
            // GET calls pass no body, so nothing is written and no `Content-Type` header is set.
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // `errorStream` can be null, and the `?.use` plus `orEmpty` chain then turns the body
            // into an empty string.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { readLimited(it, 3 * 1024 * 1024) }.orEmpty()
            if (status !in 200..299) {
                // The server's "error" field is used first. A non-JSON body or a blank field falls
                // back to `httpMessage`, so a 401 with an empty body gets the 401 text.
                val message = runCatching { JSONObject(text).optString("error") }
                    .getOrDefault("")
                    .ifBlank { httpMessage(status) }
                val retryable = status in 500..599 || status in listOf(408, 425, 429)
                throw DalvovanApiException(message, retryable)
            }
            // `headerFields` holds the status line under a null key. `mapNotNull` drops that entry
            // so the map has only named headers.
            return ApiResponse(text, connection.headerFields.mapNotNull { entry -> entry.key?.let { it to entry.value } }.toMap())
        } catch (error: DalvovanApiException) {
            throw error
        } catch (_: UnknownHostException) {
            throw DalvovanApiException("DALVOVAN není dostupný. Zkontrolujte připojení k internetu.", retryable = true)
        } catch (_: SocketTimeoutException) {
            throw DalvovanApiException("DALVOVAN neodpověděl včas. Požadavek můžete bezpečně zopakovat.", retryable = true)
        } catch (_: SSLException) {
            throw DalvovanApiException("Zabezpečené spojení s ELTARem se nepodařilo ověřit.", retryable = true)
        } catch (_: IOException) {
            throw DalvovanApiException("Spojení s ELTARem se přerušilo. Požadavek můžete bezpečně zopakovat.", retryable = true)
        } catch (_: Exception) {
            throw DalvovanApiException("Požadavek se nepodařilo zpracovat.")
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * `headers` is only read by `login` to find the session cookie.
     */
    private data class ApiResponse(val body: String, val headers: Map<String, List<String>>)

    /**
     * The running total is checked before each chunk is buffered, so a body of exactly `limit`
     * bytes passes and one more byte throws. Decoding happens only at the end, so a UTF-8
     * character split across two 8 KiB chunks still decodes correctly.
     */
    private fun readLimited(input: InputStream, limit: Int): String {
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(8 * 1024)
        var total = 0
        while (true) {
            val count = input.read(chunk)
            if (count < 0) break
            total += count
            if (total > limit) throw DalvovanApiException("Odpověď ELTARu je příliš velká.")
            buffer.write(chunk, 0, count)
        }
        return buffer.toString(Charsets.UTF_8.name())
    }

    /**
     * Same chunked limit as `readLimited`, but it returns raw bytes for the PDF check.
     */
    private fun readBytesLimited(input: InputStream, limit: Int): ByteArray {
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(8 * 1024)
        var total = 0
        while (true) {
            val count = input.read(chunk)
            if (count < 0) break
            total += count
            if (total > limit) throw DalvovanApiException("PDF dokladu je příliš velké.")
            buffer.write(chunk, 0, count)
        }
        return buffer.toByteArray()
    }

    /**
     * Branches are tried in order, so 429 gets its own text and the 5xx range covers every code
     * from 500 to 599. Any other code gets the generic text with the number, such as 400.
     */
    private fun httpMessage(status: Int): String = when (status) {
        401 -> "E-mail nebo heslo není správné."
        403 -> "Přístup k účtu nebyl povolen."
        429 -> "Proběhlo příliš mnoho pokusů. Chvíli počkejte a zkuste to znovu."
        in 500..599 -> "DALVOVAN je dočasně nedostupný. Zkuste to později."
        404 -> "Tato funkce není na serveru dostupná. Ověřte aktualizaci serveru ELTARu."
        else -> "Požadavek se nepodařilo zpracovat (HTTP $status)."
    }

    companion object {
        /**
         * Takes the first header named `Set-Cookie` in any letter case and scans its values for
         * "eltar_session=" at the start or after whitespace. It returns the pair up to ';' or
         * whitespace, so "eltar_session=abc123; Path=/; HttpOnly" yields "eltar_session=abc123",
         * and "xeltar_session=abc" does not match. It returns null when there is no such header or
         * match.
         */
        internal fun extractSessionCookie(headers: Map<String, List<String>>): String? = headers.entries
            .firstOrNull { it.key.equals("Set-Cookie", ignoreCase = true) }
            ?.value
            ?.asSequence()
            ?.mapNotNull { Regex("(?:^|\\s)(eltar_session=[^;\\s]+)").find(it)?.groupValues?.get(1) }
            ?.firstOrNull()
    }
}
