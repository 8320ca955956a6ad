/*
 * Unit tests of CleverApi over real HTTP. Most run against the in-process test Backend. answering
 * starts a one-route JDK HttpServer on loopback that returns a fixed status and body, to check how
 * the client parses odd or failing replies. Every server created is kept in canned and shut down
 * after each test, along with the backend.
 */
package online.belrilor.clever

import backend.Backend
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import kotlinx.coroutines.runBlocking
import online.belrilor.clever.api.ApiException
import online.belrilor.clever.api.CleverApi
import online.belrilor.clever.api.PingEndpoint
import online.belrilor.clever.api.ServerDto
import online.belrilor.clever.vpn.PingTarget
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** CleverApi against the backend stand-in, and its parsing of what a server may send. */
class ApiTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own backend.
     */
    private val backend = Backend().start()
    private val api = CleverApi(base = backend.base)
    private val canned = mutableListOf<HttpServer>()

    @After
    fun stop() {
        backend.stop()
        canned.forEach { it.stop(0) }
    }

    /** A server that answers every request with [body] and [status]. */
    private fun answering(status: Int, body: String): CleverApi {
        // Port 0 lets the OS pick a free port, which is then read back from server.address.port.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // The "/" context matches every path, so every call of the returned client gets the same
        // reply.
        server.createContext("/") { ex ->
            val bytes = body.toByteArray()
            // The content length is set from the exact byte count of the UTF-8 body.
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        canned += server
        return CleverApi(base = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}")
    }

    /**
     * Returns the ApiException code. If the block succeeds, fail throws an AssertionError; the let
     * only gives the expression the String type. Any other exception propagates.
     */
    private fun failure(block: suspend () -> Unit): String = try {
        runBlocking { block() }
        fail("no error").let { "" }
    } catch (e: ApiException) {
        e.code
    }

    @Test
    fun everyPublicCallWorksAgainstTheBackend() = runBlocking {
        val (update, google) = api.version()
        assertTrue(update.versionCode > BuildConfig.VERSION_CODE && google)
        val catalog = api.catalog()
        assertEquals(listOf("month", "year"), catalog.tariffs.map { it.id })
        assertEquals("extra_device", catalog.extraDevice!!.id)
        val user = api.register("a@example.org", "secret1", "Аня", "Pixel")
        val token = user.token!!
        assertEquals(user.userId, api.login("a@example.org", "secret1", "Pixel").userId)
        // Starting twice with the same hardware id must yield the same user.
        assertEquals(api.deviceStart("hw-1", "Pixel").userId, api.deviceStart("hw-1", "Pixel").userId)
        // Signing in with the referral code "u<id>" must count one invite for the referring user.
        api.google("id-token", "Pixel", "u${user.userId}")
        assertEquals(1, api.session(token).referralInvited)
        val (loginId, botUrl) = api.telegramStart("Pixel")
        assertNull(api.telegramPoll(loginId))
        // Fetching the bot URL with tg=7 plays the part of the bot confirming the login for
        // Telegram id 7.
        URL("$botUrl&tg=7").readText()
        assertEquals(7L, api.telegramPoll(loginId)!!.telegramId)
        val code = JSONObject(URL("${backend.base}/bot/pair?tg=7").readText()).getString("code")
        assertEquals(7L, api.pair(code, "Pixel").telegramId)
        assertTrue(api.trial(token).let { it.isTrial && it.subscriptionActive })
        assertTrue(api.autorenew(token, true).autorenew)
        backend.markPaid(api.pay(token, "year", "sbp"))
        assertEquals("Год", api.session(token).tariffTitle)
        val bundle = api.xray(token, "hw-1", "Android", "Pixel", "de-1")
        assertEquals("de-1", bundle.serverId)
        assertEquals(3, bundle.servers.size)
        // The first outbound's tag in the raw config must equal the selected server id.
        assertEquals("de-1", JSONObject(api.xrayConfig(token, "hw-1", "Android", "Pixel", "de-1"))
            .getJSONArray("outbounds").getJSONObject(0).getString("tag"))
    }

    @Test
    fun errorsCarryTheServersCodeElseTheHttpStatus() {
        // Server error codes come through as they are: a bad login gives "invalid_credentials". A
        // bare 500 with a non-JSON body gives "http_500".
        assertEquals("invalid_credentials", failure { api.login("nobody", "x", "Pixel") })
        assertEquals("no_session", failure { api.session("unknown") })
        assertEquals("http_500", failure { answering(500, "oops").catalog() })
    }

    @Test
    fun serversArePickedApartWithFallbacks() = runBlocking {
        // Server a has a port given as the string "8443" and no usable endpoints (one has a blank
        // host, the other port 0), so it falls back to h:8443. The string entry is skipped. Server
        // b has a blank title, so it takes its name "B", and its string port "9" is parsed.
        val servers = answering(
            200,
            """{"server":"a","config":{},"servers":[
              {"id":"a","name":"A","host":"h","port":"8443","endpoints":[{"host":"","port":1},{"host":"e","port":0}]},
              "not a server",
              {"id":"b","name":"B","title":"","host":"h2","port":443,"endpoints":[{"host":"e2","port":"9"}]}]}""",
        ).xray("t", "hw", "Android", "Pixel").servers
        assertEquals(listOf("a", "b"), servers.map { it.id })
        assertEquals(8443, servers[0].port)
        assertEquals(listOf(PingEndpoint("h", 8443)), servers[0].endpoints)
        assertEquals(listOf(PingEndpoint("e2", 9)), servers[1].endpoints)
        assertEquals(listOf("B", "EU", "🇪🇺"), servers[1].let { listOf(it.title, it.code, it.flag) })
    }

    @Test
    fun catalogNeedsTariffIdsAndBoundsMaxDevices() = runBlocking {
        // A missing max_devices defaults to 10, and 0 is raised to 1.
        assertEquals(10, answering(200, """{"tariffs":[]}""").catalog().maxDevices)
        assertEquals(1, answering(200, """{"tariffs":[],"max_devices":0}""").catalog().maxDevices)
        // A tariff without an id must fail with JSONException, not ApiException.
        try {
            answering(200, """{"tariffs":[{"title":"no id"}]}""").catalog()
            fail("a tariff without id was taken")
        } catch (e: JSONException) {
        }
    }

    @Test
    fun pingTargetsPreferThePoolThenTheServer() {
        // Only the host, port 443 and endpoint pool vary here; the other constructor values are
        // fixed.
        fun server(host: String, vararg pool: PingEndpoint) =
            ServerDto("id", "n", "t", "", "EU", "", "", "vless", host, 443, pool.toList())
        // Valid pool entries win, and entries with a blank host or port 0 are dropped. An unusable
        // pool falls back to host:port. A blank host with no pool gives no targets.
        assertEquals(listOf(PingTarget("e", 9)), server("h", PingEndpoint("e", 9), PingEndpoint("", 5)).pingTargets())
        assertEquals(listOf(PingTarget("h", 443)), server("h", PingEndpoint("e", 0)).pingTargets())
        assertEquals(emptyList<PingTarget>(), server("").pingTargets())
    }
}
