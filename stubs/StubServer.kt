// Stand-in for the business server behind https://service.example/api: an HTTPS server on the loopback
// address that service.example points to here (target/stubs/hosts); it serves the requests DalvovanApi makes, with its data in memory, loaded from stubs/seed.json.
package cz.dalvovan.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StubError(val status: Int, message: String) : Exception(message)

internal fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }
internal fun JSONObject.s(key: String): String = optString(key)
internal fun JSONObject.b(key: String) = optBoolean(key)
internal val JSONArray?.list: List<JSONObject> get() = if (this == null) emptyList() else List(length()) { getJSONObject(it) }

/** start() binds once and (re)loads the seed on every call, so each caller begins with fresh data. */
object StubServer {
    private var server: HttpsServer? = null
    private var seed = JSONObject()
    private var mailDir = File("target/stub-mail")
    private val sessions = HashSet<String>()
    private val ops = HashMap<String, Pair<String, String>>()
    private val docs = LinkedHashMap<String, JSONObject>()
    private val expenses = LinkedHashMap<String, JSONObject>()
    private val counters = HashMap<String, Int>()
    private var revision = 0

    @Synchronized
    fun start(
        port: Int = 443, seedFile: File = File("stubs/seed.json"), mailDir: File = File("target/stub-mail"),
        keyStore: File = File("target/stubs/server.p12"),
    ): StubServer {
        this.mailDir = mailDir
        val today = LocalDate.now(ZoneId.of("Europe/Prague"))
        seed = JSONObject(seedFile.readText().replace(Regex("@today([+-]\\d+)?")) { today.plusDays(it.groupValues[1].ifEmpty { "0" }.toLong()).toString() })
        sessions.clear(); ops.clear(); docs.clear(); expenses.clear(); counters.clear(); revision = 0
        rows("jobs").forEach { it.put("revision", rev()) }
        if (server == null) {
            val pass = "changeit".toCharArray()
            val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, pass) } }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
            server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("service.example"), port), 50).apply {
                httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
                executor = Executors.newCachedThreadPool { Thread(it, "stub-server").apply { isDaemon = true } }
                createContext("/api") { handle(it) }
                start()
            }
        }
        return this
    }

    @Synchronized
    fun stop() { server?.stop(0); server = null }

    private fun handle(x: HttpExchange) {
        var type = "application/json; charset=utf-8"
        val (status, bytes) = try {
            val body = x.requestBody.readBytes().toString(Charsets.UTF_8)
            when (val out = synchronized(this) { route(x, x.requestMethod == "POST", x.requestURI.path.removePrefix("/api"), body) }) {
                is ByteArray -> 200.also { type = "application/pdf" } to out
                else -> 200 to out.toString().toByteArray()
            }
        } catch (e: Exception) {
            val (code, message) = when (e) {
                is StubError -> e.status to e.message
                is JSONException, is IllegalArgumentException, is DateTimeException -> 400 to "Neplatný požadavek: ${e.message}"
                else -> (500 to "Chyba serveru.").also { e.printStackTrace() }
            }
            code to obj("error" to message).toString().toByteArray()
        }
        x.responseHeaders.add("Content-Type", type)
        x.sendResponseHeaders(status, bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }

    private fun route(x: HttpExchange, post: Boolean, path: String, body: String): Any {
        if (post && path == "/auth/login") return login(x, JSONObject(body))
        val session = Regex("eltar_session=([^;\\s]+)").find(x.requestHeaders.getFirst("Cookie").orEmpty())?.groupValues?.get(1)
        if (session == null || session !in sessions) throw StubError(401, "Přihlášení vypršelo. Přihlaste se znovu.")
        val p = path.removePrefix("/mobile/v1")
        val id = Regex("^/[a-z]+/([^/]+)/[a-z]+$").find(p)?.groupValues?.get(1).orEmpty()
        return when {
            post && path == "/auth/logout" -> { sessions -= session; obj("ok" to true) }
            path == "/auth/me" -> me()
            path == "/state" -> obj("data" to state())
            post && path == "/documents/email" -> StubPdf.mail(JSONObject(body), mailDir, company()) { doc(it) }
            path == p -> throw StubError(404, "Tato funkce není na serveru dostupná.")
            p == "/eet/status" -> eetStatus()
            p == "/jobs" -> obj("enabled" to company().optBoolean("jobsEnabled", true), "rows" to seed.getJSONArray("jobs"))
            post && p == "/jobs/$id/completion" -> completeJob(id, body)
            post && p == "/documents/issue" -> issue(body)
            !post && p == "/documents/$id/pdf" -> StubPdf.document(doc(id), company())
            p == "/receipts" -> obj("receipts" to JSONArray(family("receipt").take(Regex("limit=(\\d+)").find(x.requestURI.query.orEmpty())?.groupValues?.get(1)?.toInt() ?: 100)))
            post && p == "/receipts/$id/void" -> voidReceipt(id, body)
            p == "/invoices" -> obj("rows" to JSONArray(family("invoice").map(::invoiceRow)))
            post && p == "/invoices/$id/action" -> invoiceAction(id, body)
            post && p == "/expenses/create" -> createExpense(body)
            p == "/expenses" -> obj("rows" to JSONArray(expenses.values.reversed()))
            post && p == "/expenses/$id/action" -> expenseAction(id, body)
            else -> throw StubError(404, "Tato funkce není na serveru dostupná.")
        }
    }

    private fun company() = seed.getJSONObject("company")
    private fun rows(key: String) = seed.optJSONArray(key).list
    private fun family(name: String) = docs.values.filter { it.s("family") == name }.reversed()
    private fun rev() = (++revision).toString()
    private fun bad(message: String): Nothing = throw StubError(400, message)
    private fun conflict(message: String): Nothing = throw StubError(409, message)
    private fun doc(id: String) = docs[id] ?: throw StubError(404, "Doklad nebyl nalezen.")
    private fun iso(text: String) = LocalDate.parse(text).toString()

    private fun login(x: HttpExchange, body: JSONObject): JSONObject {
        val user = seed.getJSONObject("user")
        if (body.s("email").isBlank() || body.s("password").isEmpty()) bad("Vyplňte e-mail a heslo.")
        if (!body.s("email").trim().equals(user.s("email"), true) || body.s("password") != user.s("password")) throw StubError(401, "E-mail nebo heslo není správné.")
        val token = UUID.randomUUID().toString().replace("-", "")
        sessions += token
        x.responseHeaders.add("Set-Cookie", "eltar_session=$token; Path=/; HttpOnly")
        return obj("ok" to true, "email" to user.s("email"))
    }

    private fun me(): JSONObject {
        val company = JSONObject().apply { listOf("legal", "brand", "ico", "address", "city", "zip", "email").forEach { put(it, company().s(it)) } }
        return obj("user" to JSONObject(seed.getJSONObject("user").toString()).apply { remove("password") }, "company" to company, "pendingLegal" to JSONArray())
    }

    private fun state(): JSONObject {
        val user = seed.getJSONObject("user")
        return obj("company" to company(), "plan" to seed.s("plan"), "profile" to obj("id" to user.s("id"), "name" to user.s("name"), "email" to user.s("email")))
            .apply { listOf("expenseCategories", "customers", "stock", "catalog", "jobs").forEach { put(it, seed.optJSONArray(it) ?: JSONArray()) } }
    }

    /** A repeated operationId with the same body answers the first result again, with repeated=true. */
    private fun once(scope: String, body: String, work: (JSONObject) -> JSONObject): JSONObject {
        val command = JSONObject(body)
        val key = scope + "/" + command.s("operationId").ifBlank { bad("Chybí identita operace.") }
        ops[key]?.let { (first, answer) ->
            if (first != body) conflict("Identita operace už patří jinému obsahu.")
            return JSONObject(answer).put("repeated", true)
        }
        return work(command).put("repeated", false).also { ops[key] = body to it.toString() }
    }

    private fun checkRevision(row: JSONObject, command: JSONObject) {
        if (command.s("expectedRevision") != row.s("revision")) conflict("Záznam mezitím změnil někdo jiný. Obnovte přehled.")
    }

    // Money as the app's Money and FormRules compute it: cents, half up; VAT taken out of the gross.
    private fun cents(text: String): Long {
        val value = text.replace(Regex("\\s"), "").replace(',', '.').toBigDecimalOrNull() ?: bad("Neplatná částka: $text")
        if (value <= BigDecimal.ZERO || value > BigDecimal(100_000_000)) bad("Částka musí být kladná a v povoleném rozsahu.")
        return Math.floor(value.toDouble() * 100 + 0.5).toLong().also { if (it <= 0) bad("Částka po zaokrouhlení musí být kladná.") }
    }

    private fun line(price: String, qty: String): Long {
        val q = qty.replace(',', '.').toBigDecimalOrNull() ?: bad("Neplatné množství: $qty")
        if (q < BigDecimal("0.001") || q > BigDecimal(1_000_000)) bad("Množství musí být nejméně 0,001 a nejvýše 1 000 000.")
        return BigDecimal.valueOf(cents(price)).multiply(q).setScale(0, RoundingMode.HALF_UP).toLong().also { if (it !in 1..10_000_000_000) bad("Částka položky je mimo povolený rozsah.") }
    }

    private fun vat(gross: Long, rate: Int, reverse: Boolean): Long {
        if (rate !in setOf(0, 12, 21)) bad("Vyberte sazbu 21 %, 12 % nebo 0 %.")
        return if (reverse || !company().b("vat")) 0 else gross - Math.floor(gross / (1 + rate / 100.0) + .5).toLong()
    }

    /** Numbers run per series (UC, FA, ZF, OD, EXP) and year of the document date: FA-2025-0001. */
    private fun next(series: String, date: String) = "$series-${LocalDate.parse(date).year}".let { "$it-${counters.merge(it, 1, Int::plus).toString().padStart(4, '0')}" }

    // --- documents ---

    private fun eetFor(method: String): JSONObject {
        val eet = seed.optJSONObject("eet") ?: JSONObject()
        val required = eet.b("enabled") && eet.b("configured") && method in setOf("cash", "card")
        val state = if (required) eet.optString("answer", "accepted") else "not-required"
        val message = mapOf("accepted" to "Tržba byla zaevidována.", "pending" to "Tržba čeká na potvrzení.", "error" to "Tržbu se nepodařilo zaevidovat.")[state]
        return obj("required" to required, "state" to state, "message" to message.orEmpty(), "pok" to if (state == "accepted") UUID.randomUUID().toString().uppercase() else "")
    }

    private fun newDoc(id: String, type: String, family: String, date: String, method: String, customer: JSONObject?, items: List<JSONObject>, sign: Int = 1) = obj(
        "id" to id, "number" to next(type, date), "type" to type, "family" to family, "date" to date, "createdAt" to Instant.now().toString(),
        "total" to sign * items.sumOf { it.getLong("total") }, "method" to method, "customer" to (customer ?: JSONObject()), "items" to JSONArray(items),
        "eet" to eetFor(method), "canceled" to false, "voided" to false, "voidReason" to "", "originalNumber" to "",
        "returnStockAvailable" to (type == "UC" && items.any { it.s("stockId").isNotBlank() }), "payments" to JSONArray(), "revision" to rev(),
    ).also { docs[id] = it }

    private fun item(name: String, qty: String, price: Long, rate: Int, total: Long, reverse: Boolean, stockId: String = "") =
        obj("name" to name, "qty" to qty, "price" to price, "vatRate" to rate, "stockId" to stockId, "total" to total, "vat" to vat(total, rate, reverse))

    private fun moveStock(doc: JSONObject, direction: Int) = doc.optJSONArray("items").list.forEach { item ->
        rows("stock").firstOrNull { it.s("id") == item.s("stockId") }?.let { it.put("qty", it.optDouble("qty", 0.0) + direction * item.s("qty").replace(',', '.').toDouble()) }
    }

    private fun issue(body: String) = once("issue", body) { command ->
        val d = command.getJSONObject("document")
        val type = d.s("type")
        if (type !in setOf("UC", "FA", "ZF")) bad("Neznámý druh dokladu.")
        val method = d.s("method")
        if (method !in setOf("cash", "card", "qr", "bank") || (type == "UC" && method == "bank")) bad("Vyberte způsob platby.")
        val source = d.getJSONArray("items").list
        if (source.size !in 1..100) bad("Doklad musí obsahovat 1 až 100 položek.")
        val items = source.map {
            item(it.s("name").ifBlank { bad("Doplňte název položky.") }, it.s("qty"), cents(it.s("price")), it.optInt("vatRate", 21),
                line(it.s("price"), it.s("qty")), d.s("taxRegime") == "reverse", it.s("stockId"))
        }
        val customer = d.optJSONObject("customer")
        val doc = newDoc(command.getString("operationId"), type, if (type == "UC") "receipt" else "invoice", iso(d.s("date")), method, customer, items)
        listOf("due", "duzp", "note", "taxRegime").forEach { doc.put(it, d.s(it)) }
        if (type != "UC" && method in setOf("cash", "card")) pay(doc, doc.getLong("total"), doc.s("date"), method, "")
        moveStock(doc, -1)
        val customers = seed.getJSONArray("customers")
        if (d.b("saveCustomer") && customer != null && customer.s("name").isNotBlank() && customers.list.none { it.s("name") == customer.s("name") }) {
            customers.put(JSONObject(customer.toString()).put("id", "cust-${customers.length() + 1}"))
        }
        obj("document" to doc, "eet" to doc.getJSONObject("eet"))
    }

    /** A correction (type OD) keeps positive lines; its total carries the sign. */
    private fun correction(original: JSONObject, date: String, reason: String, method: String, items: List<JSONObject>, sign: Int) =
        newDoc(UUID.randomUUID().toString(), "OD", original.s("family"), iso(date), method, original.optJSONObject("customer"), items, sign)
            .put("originalNumber", original.s("number")).put("originalId", original.s("id")).put("reason", reason)

    private fun voidReceipt(id: String, body: String) = once("void/$id", body) { command ->
        val receipt = docs[id]?.takeIf { it.s("type") == "UC" } ?: throw StubError(404, "Účtenka nebyla nalezena.")
        if (receipt.b("voided") || receipt.b("canceled")) conflict("Účtenka už je stornovaná.")
        val v = command.getJSONObject("void")
        val c = correction(receipt, v.s("date"), v.s("reason"), v.optString("method", receipt.s("method")), receipt.getJSONArray("items").list, -1)
        c.put("settlement", v.s("settlement")).put("stockReturned", v.b("returnStock") && receipt.b("returnStockAvailable"))
        if (c.b("stockReturned")) moveStock(receipt, 1)
        receipt.put("voided", true).put("voidReason", v.s("reason")).put("voidedBy", c.s("number")).put("returnStockAvailable", false).put("revision", rev())
        obj("original" to receipt, "correction" to c, "eet" to c.getJSONObject("eet"))
    }

    // --- invoices ---

    private fun pay(doc: JSONObject, amount: Long, date: String, method: String, refundOf: String) {
        doc.getJSONArray("payments").put(obj("id" to UUID.randomUUID().toString(), "date" to iso(date), "amount" to amount, "method" to method, "refundOf" to refundOf))
    }

    /** The flags and amounts FinanceHistory reads; corrections change the amount due. */
    private fun invoiceRow(doc: JSONObject): JSONObject {
        val received = doc.getJSONArray("payments").list.sumOf { it.getLong("amount") }
        val corrections = docs.values.filter { it.s("originalId") == doc.s("id") }
        val adjusted = maxOf(0, doc.getLong("total") + corrections.sumOf { it.getLong("total") })
        val od = doc.s("type") == "OD"
        val open = !doc.b("canceled") && doc.s("voidedBy").isBlank() && !od
        val due = if (od) 0 else maxOf(0, adjusted - received)
        return JSONObject(doc.toString()).put("received", received).put("dueAmount", due).put("overpayment", if (od) 0 else maxOf(0, received - adjusted))
            .put("correctionNumber", corrections.lastOrNull()?.s("number").orEmpty()).put("canPay", open && due > 0).put("canCorrect", open && doc.s("type") == "FA")
            .put("canVoid", open && received > 0).put("canCancel", open && received == 0L)
    }

    private fun invoiceAction(id: String, body: String) = once("invoice/$id", body) { command ->
        val doc = docs[id]?.takeIf { it.s("family") == "invoice" } ?: throw StubError(404, "Faktura nebyla nalezena.")
        checkRevision(doc, command)
        val row = invoiceRow(doc)
        val input = command.optJSONObject("input") ?: JSONObject()
        val reason = command.s("reason")
        val date = input.s("date").ifBlank { LocalDate.now(ZoneId.of("Europe/Prague")).toString() }
        val method = input.optString("method", doc.s("method"))
        fun allowed(flag: String) { if (!row.b(flag)) conflict("Tuto akci už doklad neumožňuje.") }
        when (command.s("action")) {
            "pay" -> { allowed("canPay"); pay(doc, cents(input.s("amount")), date, method, "") }
            "refund" -> {
                val amount = cents(input.s("amount"))
                if (doc.b("canceled") || amount > row.getLong("overpayment")) conflict("Vrátit lze nejvýše přeplatek.")
                pay(doc, -amount, date, method, input.s("refundOf"))
            }
            "cancel" -> { allowed("canCancel"); doc.put("canceled", true).put("cancelReason", reason) }
            "correct" -> {
                allowed("canCorrect")
                val amounts = input.optJSONArray("amounts") ?: JSONArray()
                val items = doc.getJSONArray("items").list.mapIndexedNotNull { i, source ->
                    amounts.optString(i).takeIf { it.isNotBlank() }?.let { cents(it) }
                        ?.let { item("Oprava: " + source.s("name"), "1", it, source.optInt("vatRate"), it, doc.s("taxRegime") == "reverse") }
                }
                if (items.isEmpty()) bad("Zadejte částku opravy aspoň u jedné položky.")
                val increase = input.s("direction") == "increase"
                if (!increase && items.sumOf { it.getLong("total") } > row.getLong("received") + row.getLong("dueAmount") - row.getLong("overpayment")) bad("Oprava nesmí snížit doklad pod nulu.")
                correction(doc, date, reason, method, items, if (increase) 1 else -1).put("notifiedOn", input.s("notifiedOn"))
            }
            "void" -> {
                allowed("canVoid")
                val c = correction(doc, date, reason, method, doc.getJSONArray("items").list, -1).put("settlement", input.s("settlement"))
                if (input.s("settlement") in setOf("refund", "not-received")) pay(doc, -row.getLong("received"), date, method, "")
                if (input.b("returnStock")) moveStock(doc, 1)
                doc.put("voidedBy", c.s("number")).put("voidReason", reason)
            }
            else -> bad("Neznámá akce.")
        }
        doc.put("revision", rev())
        obj("ok" to true, "row" to invoiceRow(doc))
    }

    // --- expenses ---

    private fun fillExpense(row: JSONObject, e: JSONObject): JSONObject {
        val amount = cents(e.s("amount"))
        val category = rows("expenseCategories").firstOrNull { it.s("id") == e.s("categoryId") } ?: bad("Vyberte kategorii výdaje.")
        if (e.s("method") !in setOf("cash", "bank", "card")) bad("Vyberte zdroj výdaje.")
        row.put("amount", amount).put("date", iso(e.s("date"))).put("description", e.s("description").trim().ifBlank { bad("Vyplňte, za co jste zaplatili.") })
            .put("categoryId", category.s("id")).put("category", category.s("name")).put("documentDetails", e.b("documentDetails"))
        listOf("method", "note", "documentType", "documentNumber", "supplierName", "supplierDic", "duzp", "taxRegime").forEach { row.put(it, e.s(it)) }
        val source = e.optJSONArray("vatRows").list
        if (!e.b("recordVat") || source.isEmpty()) return row.apply { remove("vatRows") }
        val vatRows = source.map { r ->
            val rate = r.optInt("rate", -1)
            val gross = if (r.s("gross").isBlank() && source.size == 1) amount else cents(r.s("gross"))
            val tax = if (r.s("vat").isBlank()) vat(gross, rate, e.s("taxRegime") == "reverse") else Math.floor(r.s("vat").replace(',', '.').toDouble() * 100 + .5).toLong()
            if (tax !in 0..gross || (rate == 0 && tax != 0L)) bad("Zkontrolujte rozpis DPH.")
            obj("gross" to gross, "rate" to rate, "vat" to tax)
        }
        if (vatRows.sumOf { it.getLong("gross") } != amount) bad("Částky v rozpisu DPH musí odpovídat celkové částce výdaje.")
        return row.put("vatRows", JSONArray(vatRows))
    }

    private fun createExpense(body: String) = once("expense", body) { command ->
        val row = fillExpense(JSONObject(), command.getJSONObject("expense"))
        val id = command.getString("operationId")
        expenses[id] = row.put("id", id).put("number", next("EXP", row.s("date"))).put("canceled", false).put("revision", rev())
        obj("operationId" to id, "expense" to row)
    }

    private fun expenseAction(id: String, body: String) = once("expense/$id", body) { command ->
        val row = expenses[id] ?: throw StubError(404, "Výdaj nebyl nalezen.")
        checkRevision(row, command)
        if (row.b("canceled")) conflict("Výdaj už je stornovaný.")
        when (command.s("action")) {
            "edit" -> fillExpense(row, command.getJSONObject("input")).put("editReason", command.s("reason"))
            "cancel" -> row.put("canceled", true).put("cancelReason", command.s("reason"))
            else -> bad("Neznámá akce.")
        }
        obj("ok" to true, "row" to row.put("revision", rev()))
    }

    // --- jobs and EET ---

    private fun completeJob(id: String, body: String) = once("job/$id", body) { command ->
        val job = rows("jobs").firstOrNull { it.s("id") == id } ?: throw StubError(404, "Zakázka nebyla nalezena.")
        checkRevision(job, command)
        val done = command.getBoolean("completed")
        job.put("status", if (done) "done" else "open").put("completedAt", if (done) Instant.now().toString() else JSONObject.NULL).put("revision", rev())
        obj("job" to JSONObject(job.toString()))
    }

    private fun eetStatus(): JSONObject {
        val eet = seed.optJSONObject("eet") ?: JSONObject()
        val states = docs.values.map { it.getJSONObject("eet") }.filter { it.b("required") }.map { it.s("state") }
        val pending = states.count { it == "pending" }
        val rejected = states.count { it == "error" }
        val (state, message) = when {
            !eet.b("enabled") -> "disabled" to "EET není zapnuté."
            !eet.b("configured") -> "locked" to "EET čeká na certifikát."
            rejected > 0 -> "error" to "Odmítnuté tržby: $rejected."
            pending > 0 -> "pending" to "Tržby čekající na potvrzení: $pending."
            else -> "ok" to "Všechny tržby jsou potvrzené (${states.size})."
        }
        return obj("state" to state, "message" to message, "enabled" to eet.b("enabled"), "configured" to eet.b("configured"), "pending" to pending, "rejected" to rejected)
    }
}
