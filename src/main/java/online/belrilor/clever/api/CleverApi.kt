/*
 * Wraps the app's HTTP backend. Each public suspend method moves to `Dispatchers.IO` and builds a
 * GET or a JSON POST through `get`, `post` or a hand-built request. Every request goes through
 * `execute`, which parses the reply into a `JSONObject` or throws `ApiException`. The parsed reply
 * is then mapped to DTOs by `parseSession`, `parseTariff` and `parseServer`. Telegram login takes
 * two steps: `telegramStart` returns a login id, and `telegramPoll` is then called with that id
 * until it stops returning null.
 */
package online.belrilor.clever.api

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import online.belrilor.clever.BuildConfig

/**
 * Content type attached to every POST body built in `post`.
 */
private val JSON = "application/json; charset=utf-8".toMediaType()

class CleverApi(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(45, TimeUnit.SECONDS)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .build(),
    private val base: String = System.getProperty("clever.api_base", BuildConfig.API_BASE).trimEnd('/'),
) {
    // Missing keys fall back to the `opt*` defaults: 0, "" and false. A reply without "google"
    // therefore yields false as the second value.
    suspend fun version(): Pair<AppUpdate, Boolean> = withContext(Dispatchers.IO) {
        val r = get("/app/v1/version")
        Pair(
            AppUpdate(
                versionCode = r.optInt("version_code"),
                versionName = r.optString("version_name"),
                apkUrl = r.optString("apk_url"),
            ),
            r.optBoolean("google"),
        )
    }

    // `referral` is always sent, as an empty string when not given.
    suspend fun google(idToken: String, deviceName: String, referral: String = ""): SessionDto = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("id_token", idToken)
            .put("device_name", deviceName)
            .put("referral", referral)
        parseSession(post("/app/v1/google", body))
    }

    suspend fun catalog(): CatalogDto = withContext(Dispatchers.IO) {
        val j = get("/app/v1/catalog")
        val arr = j.optJSONArray("tariffs")
        val extra = j.optJSONObject("extra_device")
        val tariffs = mutableListOf<TariffDto>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                // `getJSONObject` throws `JSONException` if an array element is not an object,
                // which fails the whole catalog. `xray` skips such elements instead.
                tariffs += parseTariff(arr.getJSONObject(i))
            }
        }
        val extraDto = if (extra != null) parseTariff(extra) else null
        // An absent key gives 10, and a value of 0 or -3 is raised to 1.
        val maxDevices = j.optInt("max_devices", 10).coerceAtLeast(1)
        CatalogDto(tariffs, extraDto, maxDevices)
    }

    // "id" and "title" are required, and `getString` throws if either is missing. An absent
    // "devices" gives 1, while absent price or days give 0.
    private fun parseTariff(j: JSONObject) = TariffDto(
        id = j.getString("id"),
        title = j.getString("title"),
        priceRub = j.optInt("price_rub"),
        days = j.optInt("days"),
        devices = j.optInt("devices", 1),
    )

    suspend fun deviceStart(hwid: String, deviceName: String): SessionDto = withContext(Dispatchers.IO) {
        val body = JSONObject().put("hwid", hwid).put("device_name", deviceName)
        parseSession(post("/app/v1/device", body))
    }

    // Returns the login id first and the bot URL second. Both keys are required.
    suspend fun telegramStart(deviceName: String, referral: String = ""): Pair<String, String> = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("device_name", deviceName)
            .put("referral", referral)
        val j = post("/app/v1/telegram-login", body)
        Pair(j.getString("login_id"), j.getString("bot_url"))
    }

    // Returns null while the server reports "pending" as true. Otherwise the reply is read as a
    // full session.
    suspend fun telegramPoll(loginId: String): SessionDto? = withContext(Dispatchers.IO) {
        val j = get("/app/v1/telegram-login/$loginId")
        if (j.optBoolean("pending")) null else parseSession(j)
    }

    suspend fun register(login: String, password: String, name: String, deviceName: String): SessionDto = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("login", login)
            .put("password", password)
            .put("name", name)
            .put("device_name", deviceName)
        parseSession(post("/app/v1/register", body))
    }

    suspend fun login(login: String, password: String, deviceName: String): SessionDto = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("login", login)
            .put("password", password)
            .put("device_name", deviceName)
        parseSession(post("/app/v1/login", body))
    }

    suspend fun pair(code: String, deviceName: String): SessionDto = withContext(Dispatchers.IO) {
        val body = JSONObject().put("code", code).put("device_name", deviceName)
        parseSession(post("/app/v1/pair", body))
    }

    // The token reaches `get` and `post`, which add a Bearer header only when the token is not
    // blank.
    suspend fun session(token: String): SessionDto = withContext(Dispatchers.IO) {
        parseSession(get("/app/v1/session", token))
    }

    suspend fun trial(token: String): SessionDto = withContext(Dispatchers.IO) {
        // Sends an empty "{}" body. The token alone identifies the user.
        parseSession(post("/app/v1/trial", JSONObject(), token))
    }

    suspend fun autorenew(token: String, enabled: Boolean): SessionDto = withContext(Dispatchers.IO) {
        parseSession(post("/app/v1/autorenew", JSONObject().put("enabled", enabled), token))
    }

    suspend fun pay(token: String, tariffId: String, method: String): String = withContext(Dispatchers.IO) {
        val body = JSONObject().put("tariff_id", tariffId).put("method", method)
        // Returns only the payment URL string, and throws `JSONException` if "pay_url" is absent.
        post("/app/v1/pay", body, token).getString("pay_url")
    }

    suspend fun xray(
        token: String,
        hwid: String,
        deviceOs: String,
        deviceModel: String,
        serverId: String? = null,
    ): XrayBundle = withContext(Dispatchers.IO) {
        // The `HttpUrl` builder encodes the server id as the "server" query parameter. A null or
        // blank id omits it, leaving the choice to the backend.
        val url = "$base/app/v1/xray".toHttpUrl().newBuilder().apply {
            if (!serverId.isNullOrBlank()) addQueryParameter("server", serverId)
        }.build()
        // Built by hand rather than through `get`, because it needs the three device headers
        // besides authorization.
        val j = execute(
            Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $token")
                .header("x-hwid", hwid)
                .header("x-device-os", deviceOs)
                .header("x-device-model", deviceModel)
                .get()
                .build()
        )
        val servers = mutableListOf<ServerDto>()
        val arr = j.optJSONArray("servers")
        if (arr != null) {
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped silently.
                arr.optJSONObject(i)?.let { servers += parseServer(it) }
            }
        }
        XrayBundle(
            serverId = j.optString("server"),
            servers = servers,
            config = j.getJSONObject("config").toString(),
        )
    }

    /** Конфиг ядра. */
    suspend fun xrayConfig(
        token: String,
        hwid: String,
        deviceOs: String,
        deviceModel: String,
        serverId: String? = null,
    ): String = xray(token, hwid, deviceOs, deviceModel, serverId).config

    private fun parseServer(j: JSONObject): ServerDto {
        val mainHost = j.optString("host")
        // Accepts the port as a string ("443") or a number (443). A value such as "abc" gives 0.
        val mainPort = j.optString("port").toIntOrNull() ?: j.optInt("port")
        val epArr = j.optJSONArray("endpoints")
        val endpoints = mutableListOf<PingEndpoint>()
        if (epArr != null) {
            for (i in 0 until epArr.length()) {
                val ep = epArr.optJSONObject(i) ?: continue
                val epHost = ep.optString("host")
                val epPort = ep.optString("port").toIntOrNull() ?: ep.optInt("port")
                // An endpoint is kept only when its host is non-blank and its port is positive.
                // For example, {"host":"a","port":0} is dropped.
                if (epHost.isNotBlank() && epPort > 0) endpoints += PingEndpoint(epHost, epPort)
            }
        }
        // The main host and port become the single endpoint only when no valid endpoint was
        // listed. If the main pair is also invalid, `endpoints` stays empty.
        if (endpoints.isEmpty() && mainHost.isNotBlank() && mainPort > 0) {
            endpoints += PingEndpoint(mainHost, mainPort)
        }
        // A blank title falls back to the name, and a blank code and flag fall back to "EU" and
        // the EU flag.
        return ServerDto(
            id = j.optString("id"),
            name = j.optString("name"),
            title = j.optString("title").ifBlank { j.optString("name") },
            hint = j.optString("hint"),
            code = j.optString("code").ifBlank { "EU" },
            flag = j.optString("flag").ifBlank { "🇪🇺" },
            region = j.optString("region"),
            protocol = j.optString("protocol"),
            host = mainHost,
            port = mainPort,
            endpoints = endpoints,
        )
    }

    private fun parseSession(j: JSONObject): SessionDto {
        // A missing "user" is replaced by an empty object, so the user fields read as "" and 0
        // instead of failing.
        val user = j.optJSONObject("user") ?: JSONObject()
        val sub = j.optJSONObject("subscription")
        val ref = j.optJSONObject("referral")
        // A blank token becomes null. The fallbacks 1, 50 and 1000 apply only when the whole
        // "subscription" or "referral" block is absent. If the block exists but lacks the key,
        // `optInt` gives 0.
        return SessionDto(
            token = j.optString("token").ifBlank { null },
            userName = user.optString("name"),
            login = user.optString("login"),
            telegramId = user.optLong("telegram_id"),
            userId = user.optLong("id"),
            trialAvailable = j.optBoolean("trial_available"),
            subscriptionActive = sub?.optBoolean("active") ?: false,
            expiresAt = sub?.optString("expires_at") ?: "",
            tariffTitle = sub?.optString("tariff_title") ?: "",
            isTrial = sub?.optBoolean("is_trial") ?: false,
            deviceLimit = sub?.optInt("device_limit") ?: 1,
            trafficUsed = sub?.optLong("traffic_used_bytes") ?: 0L,
            trafficLimit = sub?.optLong("traffic_limit_bytes") ?: 0L,
            supportUrl = j.optString("support_url"),
            subscriptionUrl = sub?.optString("subscription_url") ?: "",
            autorenew = sub?.optBoolean("autorenew") ?: false,
            referralLink = ref?.optString("link") ?: "",
            referralInvited = ref?.optInt("invited") ?: 0,
            referralPaid = ref?.optInt("paid") ?: 0,
            referralBalance = ref?.optInt("balance_rub") ?: 0,
            referralPercent = ref?.optInt("percent") ?: 50,
            referralMinWithdraw = ref?.optInt("min_withdraw_rub") ?: 1000,
        )
    }

    // `token` is optional so that unauthenticated endpoints can share this helper.
    private fun get(path: String, token: String? = null): JSONObject {
        val req = Request.Builder().url("$base$path").apply {
            if (!token.isNullOrBlank()) header("Authorization", "Bearer $token")
        }.get().build()
        return execute(req)
    }

    // Serializes `body` with `toString()` and sends it as JSON, adding the Bearer header under the
    // same rule as `get`.
    private fun post(path: String, body: JSONObject, token: String? = null): JSONObject {
        val req = Request.Builder().url("$base$path").apply {
            if (!token.isNullOrBlank()) header("Authorization", "Bearer $token")
        }.post(body.toString().toRequestBody(JSON)).build()
        return execute(req)
    }

    private fun execute(req: Request): JSONObject {
        // `use` closes the response even when the method throws. The blocking `execute()` is
        // acceptable because callers run on `Dispatchers.IO`.
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // An empty or non-JSON body becomes an empty object. A successful but unparsable reply
            // then makes callers that use `getString` throw `JSONException`.
            val j = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (!resp.isSuccessful) {
                // The server's "error" text is used when present. Otherwise the status is used:
                // for example, a 502 returning HTML gives "http_502".
                throw ApiException(j.optString("error").ifBlank { "http_${resp.code}" })
            }
            return j
        }
    }
}
