// Stand-in for the app's backend (API_BASE), the Telegram bot and the billing checkout, which
// cannot be had here. It listens on this machine only and keeps users, sessions, subscriptions,
// the trial, tariffs, servers and Xray configs in memory, with the backend's rules and error codes.
// The bot: opening a bot_url confirms that login; /bot/pair hands out pair codes. Billing: a
// checkout stays unpaid; only a test's own call to markPaid() pays it.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class Backend(
    /** How long a Telegram login waits for the bot before it expires. */
    private val telegramLoginMillis: Long = 5 * 60_000L,
) {
    class ApiError(val status: Int, val code: String) : RuntimeException(code)

    class Tariff(val id: String, val title: String, val priceRub: Int, val days: Int, val devices: Int)

    class Server(
        val id: String,
        val name: String,
        val title: String,
        val hint: String,
        val code: String,
        val flag: String,
        val port: Int,
        /** A config without outbounds, which the core refuses. */
        val brokenConfig: Boolean = false,
    )

    class User(val id: Long) {
        var name = ""
        var login = ""
        var password = ""
        var telegramId = 0L
        var google = ""
        var hwid = ""
        var expires: LocalDate? = null
        var tariffTitle = ""
        var isTrial = false
        var trialUsed = false
        var deviceLimit = 1
        var autorenew = false
        var referrer: User? = null
        var invited = 0
        var paid = 0
        var balanceRub = 0
        val hwids = linkedSetOf<String>()
        val active get() = expires?.let { !it.isBefore(LocalDate.now()) } == true
    }

    private class TelegramLogin(val referral: String, val started: Long) {
        var user: User? = null
        var token: String? = null
    }

    private class Payment(val user: User, val tariff: Tariff) {
        var paid = false
    }

    val tariffs = listOf(
        Tariff("month", "Месяц", 199, 30, 3),
        Tariff("year", "Год", 1490, 365, 5),
    )
    val extraDevice = Tariff("extra_device", "Доп. устройство", 99, 0, 1)
    private val maxDevices = 5

    private val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val base: String = "http://${InetAddress.getLoopbackAddress().hostAddress}:${http.address.port}"

    // Two servers whose endpoints answer pings, one whose endpoint answers nowhere.
    private val listeners = List(2) { ServerSocket(0, 50, InetAddress.getLoopbackAddress()) }
    private val deadPort = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { it.localPort }
    val servers = mutableListOf(
        Server("nl-1", "nl-1", "Нидерланды", "Быстрый", "NL", "🇳🇱", listeners[0].localPort),
        Server("de-1", "de-1", "Германия", "Для видео", "DE", "🇩🇪", listeners[1].localPort),
        Server("fi-1", "fi-1", "Финляндия", "", "FI", "🇫🇮", deadPort),
    )

    /** Size of the release APK the stand-in serves. */
    var apkBytes = 1_200_000

    private val users = mutableListOf<User>()
    private val sessions = mutableMapOf<String, User>()
    private val telegramLogins = mutableMapOf<String, TelegramLogin>()
    private val pairCodes = mutableMapOf<String, User>()
    private val payments = mutableMapOf<String, Payment>()

    fun start(): Backend {
        listeners.forEach { socket -> Thread { while (!socket.isClosed) runCatching { socket.accept().close() } }.start() }
        http.executor = Executors.newCachedThreadPool()
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        return this
    }

    fun stop() {
        http.stop(0)
        listeners.forEach { it.close() }
    }

    /** Billing: marks a checkout paid, as the payment provider's callback would. Tests only. */
    @Synchronized
    fun markPaid(payUrl: String) {
        val payment = payments[payUrl.substringAfterLast('/')] ?: throw ApiError(404, "unknown_payment")
        if (payment.paid) return
        payment.paid = true
        val user = payment.user
        if (payment.tariff.id == extraDevice.id) {
            user.deviceLimit = (user.deviceLimit + 1).coerceAtMost(maxDevices)
        } else {
            val from = user.expires?.takeIf { user.active && !user.isTrial } ?: LocalDate.now()
            user.expires = from.plusDays(payment.tariff.days.toLong())
            user.tariffTitle = payment.tariff.title
            user.isTrial = false
            user.deviceLimit = maxOf(user.deviceLimit, payment.tariff.devices)
        }
        user.referrer?.let {
            it.paid += 1
            it.balanceRub += payment.tariff.priceRub * REFERRAL_PERCENT / 100
        }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        try {
            if (path == "/files/clever-vpn.apk") return sendApk(exchange)
            val query = parseQuery(exchange.requestURI.rawQuery)
            val body = exchange.requestBody.readBytes().decodeToString().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
            val answer = synchronized(this) { route(exchange.requestMethod, path, query, body, token, exchange) }
            send(exchange, 200, answer)
        } catch (e: ApiError) {
            send(exchange, e.status, JSONObject().put("error", e.code))
        } catch (e: Exception) {
            send(exchange, 400, JSONObject().put("error", "bad_request"))
        }
    }

    private fun route(
        method: String,
        path: String,
        query: Map<String, String>,
        body: JSONObject,
        token: String,
        exchange: HttpExchange,
    ): JSONObject = when {
        method == "GET" && path == "/app/v1/version" -> JSONObject()
            .put("version_code", 20).put("version_name", "0.4.8")
            .put("apk_url", "$base/files/clever-vpn.apk").put("google", true)
        method == "GET" && path == "/app/v1/catalog" -> JSONObject()
            .put("tariffs", JSONArray(tariffs.map(::tariffJson)))
            .put("extra_device", tariffJson(extraDevice))
            .put("max_devices", maxDevices)
        method == "POST" && path == "/app/v1/register" -> register(body)
        method == "POST" && path == "/app/v1/login" -> {
            val user = users.firstOrNull { it.login.isNotBlank() && it.login == body.optString("login").trim() }
            if (user == null || user.password != body.optString("password")) throw ApiError(401, "invalid_credentials")
            session(user, newToken(user))
        }
        method == "POST" && path == "/app/v1/pair" -> {
            val user = pairCodes.remove(body.optString("code").trim()) ?: throw ApiError(400, "invalid_code")
            session(user, newToken(user))
        }
        method == "POST" && path == "/app/v1/device" -> {
            val hwid = body.optString("hwid")
            if (hwid.isBlank()) throw ApiError(400, "hwid_required")
            val user = users.firstOrNull { it.hwid == hwid } ?: newUser().apply {
                this.hwid = hwid
                name = body.optString("device_name")
            }
            session(user, newToken(user))
        }
        method == "POST" && path == "/app/v1/google" -> {
            val idToken = body.optString("id_token")
            if (idToken.isBlank()) throw ApiError(401, "invalid_google")
            val user = users.firstOrNull { it.google == idToken } ?: newUser(body.optString("referral")).apply {
                google = idToken
                name = "Google"
            }
            session(user, newToken(user))
        }
        method == "POST" && path == "/app/v1/telegram-login" -> {
            val id = UUID.randomUUID().toString()
            telegramLogins[id] = TelegramLogin(body.optString("referral"), System.currentTimeMillis())
            JSONObject().put("login_id", id).put("bot_url", "$base/bot/start?login=$id")
        }
        method == "GET" && path.startsWith("/app/v1/telegram-login/") -> {
            val login = telegramLogins[path.substringAfterLast('/')] ?: throw ApiError(404, "invalid_code")
            val user = login.user
            when {
                user != null -> session(user, login.token ?: newToken(user).also { login.token = it })
                expired(login) -> throw ApiError(410, "expired_code")
                else -> JSONObject().put("pending", true)
            }
        }
        method == "GET" && path == "/app/v1/session" -> session(userOf(token), token)
        method == "POST" && path == "/app/v1/trial" -> {
            val user = userOf(token)
            if (user.trialUsed || user.active) throw ApiError(409, "trial_used")
            user.trialUsed = true
            user.isTrial = true
            user.tariffTitle = "Пробный день"
            user.expires = LocalDate.now().plusDays(1)
            session(user, token)
        }
        method == "POST" && path == "/app/v1/pay" -> {
            val user = userOf(token)
            val tariffId = body.optString("tariff_id")
            val tariff = (tariffs + extraDevice).firstOrNull { it.id == tariffId } ?: throw ApiError(400, "unknown_tariff")
            if (tariff.id == extraDevice.id && !user.active) throw ApiError(409, "addon_requires_sub")
            val id = UUID.randomUUID().toString()
            payments[id] = Payment(user, tariff)
            JSONObject().put("pay_url", "$base/checkout/$id")
        }
        method == "POST" && path == "/app/v1/autorenew" -> {
            val user = userOf(token)
            user.autorenew = body.optBoolean("enabled")
            session(user, token)
        }
        method == "GET" && path == "/app/v1/xray" -> xray(userOf(token), exchange.requestHeaders.getFirst("x-hwid").orEmpty(), query["server"])
        method == "GET" && path == "/bot/start" -> {
            // The bot confirms the login for the Telegram account that opened the link (a new one by default).
            val login = telegramLogins[query["login"]] ?: throw ApiError(404, "invalid_code")
            if (expired(login)) throw ApiError(410, "expired_code")
            val telegramId = query["tg"]?.toLongOrNull() ?: (100_000L + users.size + 1)
            login.user = users.firstOrNull { it.telegramId == telegramId } ?: newUser(login.referral).apply {
                this.telegramId = telegramId
                name = "Telegram $telegramId"
            }
            JSONObject().put("ok", true)
        }
        method == "GET" && path == "/bot/pair" -> {
            val telegramId = query["tg"]?.toLongOrNull() ?: throw ApiError(400, "invalid_code")
            val user = users.firstOrNull { it.telegramId == telegramId } ?: newUser().apply {
                this.telegramId = telegramId
                name = "Telegram $telegramId"
            }
            val code = (100_000..999_999).random().toString()
            pairCodes[code] = user
            JSONObject().put("code", code)
        }
        method == "GET" && path.startsWith("/checkout/") -> {
            val payment = payments[path.substringAfterLast('/')] ?: throw ApiError(404, "unknown_payment")
            JSONObject().put("tariff", payment.tariff.title).put("price_rub", payment.tariff.priceRub).put("paid", payment.paid)
        }
        else -> throw ApiError(404, "not_found")
    }

    private fun register(body: JSONObject): JSONObject {
        val login = body.optString("login").trim()
        val password = body.optString("password")
        if (login.isBlank()) throw ApiError(400, "invalid_login")
        if (password.length < 6) throw ApiError(400, "weak_password")
        if (users.any { it.login == login }) throw ApiError(409, "login_taken")
        val user = newUser().apply {
            this.login = login
            this.password = password
            name = body.optString("name").trim()
        }
        return session(user, newToken(user))
    }

    private fun xray(user: User, hwid: String, serverId: String?): JSONObject {
        if (!user.active) throw ApiError(403, "no_subscription")
        if (hwid.isBlank()) throw ApiError(400, "hwid_required")
        if (hwid !in user.hwids && user.hwids.size >= user.deviceLimit) throw ApiError(403, "device_limit")
        user.hwids += hwid
        val server = servers.firstOrNull { it.id == serverId } ?: servers.first()
        val host = InetAddress.getLoopbackAddress().hostAddress
        val config = JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("inbounds", JSONArray().put(JSONObject().put("protocol", "tun").put("tag", "tun-in")))
        if (!server.brokenConfig) {
            val vnext = JSONObject().put("address", host).put("port", server.port)
                .put("users", JSONArray().put(JSONObject().put("id", UUID.nameUUIDFromBytes("${user.id}".toByteArray()).toString())))
            config.put(
                "outbounds",
                JSONArray().put(
                    JSONObject().put("protocol", "vless").put("tag", server.id)
                        .put("settings", JSONObject().put("vnext", JSONArray().put(vnext))),
                ),
            )
        }
        return JSONObject()
            .put("server", server.id)
            .put("servers", JSONArray(servers.map { serverJson(it, host) }))
            .put("config", config)
    }

    private fun serverJson(server: Server, host: String) = JSONObject()
        .put("id", server.id).put("name", server.name).put("title", server.title).put("hint", server.hint)
        .put("code", server.code).put("flag", server.flag).put("region", server.title).put("protocol", "vless")
        .put("host", host).put("port", server.port.toString())
        .put("endpoints", JSONArray().put(JSONObject().put("host", host).put("port", server.port)))

    private fun tariffJson(t: Tariff) = JSONObject()
        .put("id", t.id).put("title", t.title).put("price_rub", t.priceRub).put("days", t.days).put("devices", t.devices)

    private fun session(user: User, token: String): JSONObject = JSONObject()
        .put("token", token)
        .put(
            "user",
            JSONObject().put("id", user.id).put("name", user.name).put("login", user.login).put("telegram_id", user.telegramId),
        )
        .put(
            "subscription",
            JSONObject()
                .put("active", user.active)
                .put("expires_at", user.expires?.toString().orEmpty())
                .put("tariff_title", user.tariffTitle)
                .put("is_trial", user.isTrial)
                .put("device_limit", user.deviceLimit)
                .put("traffic_used_bytes", 0L)
                .put("traffic_limit_bytes", 0L)
                .put("subscription_url", if (user.active) "$base/sub/${user.id}" else "")
                .put("autorenew", user.autorenew),
        )
        .put("trial_available", !user.trialUsed && !user.active)
        .put("support_url", "$base/support")
        .put(
            "referral",
            JSONObject()
                .put("link", "$base/?ref=u${user.id}")
                .put("invited", user.invited)
                .put("paid", user.paid)
                .put("balance_rub", user.balanceRub)
                .put("percent", REFERRAL_PERCENT)
                .put("min_withdraw_rub", 500),
        )

    /** A new user; a referral code (u<id>) given at sign-in counts for its owner. */
    private fun newUser(referral: String = ""): User {
        val user = User(users.size + 1L)
        user.referrer = users.firstOrNull { referral.removePrefix("ref_").removePrefix("u") == "${it.id}" }?.also { it.invited += 1 }
        users += user
        return user
    }

    private fun newToken(user: User): String = UUID.randomUUID().toString().also { sessions[it] = user }

    private fun userOf(token: String): User = sessions[token] ?: throw ApiError(401, "no_session")

    private fun expired(login: TelegramLogin) = System.currentTimeMillis() - login.started >= telegramLoginMillis

    private fun sendApk(exchange: HttpExchange) {
        exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
        exchange.sendResponseHeaders(200, apkBytes.toLong())
        exchange.responseBody.use { out ->
            val chunk = ByteArray(64 * 1024)
            var left = apkBytes
            while (left > 0) {
                val n = minOf(left, chunk.size)
                out.write(chunk, 0, n)
                left -= n
            }
        }
    }

    private fun send(exchange: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private companion object {
        const val REFERRAL_PERCENT = 30
    }
}
