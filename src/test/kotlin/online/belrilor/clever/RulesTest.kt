/*
 * Checks view-model and store rules directly, without driving the screen: how a referral code is
 * pulled from a link or typed text, which message each failure becomes, how VPN phase changes set
 * and clear the error and paywall, and what clearing the store keeps. Each check calls idle()
 * after a change before it reads state or the store.
 */
package online.belrilor.clever

import java.io.IOException
import kotlinx.coroutines.runBlocking
import online.belrilor.clever.api.ApiException
import online.belrilor.clever.vpn.VpnStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The view model's rules that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest : AppDriver() {
    @Test
    fun referralFormsAccepted() {
        val model = CleverViewModel(app)
        // Clears the stored referral before each capture, so an input that yields nothing reads
        // back as the empty string instead of the previous case's value.
        fun captured(raw: String): String {
            runBlocking { store.clearReferral() }
            model.captureReferral(raw)
            idle()
            return runBlocking { store.referral() }
        }
        assertEquals("u5", captured("https://site.example/join?x=1&ref=u5#top"))
        assertEquals("ref_7", captured("clevervpn://ref/ref_7?utm=1"))
        assertEquals("u12", captured(" u12 "))
        assertEquals("ref_u3", captured("ref_u3"))
        assertEquals("ref_12", captured("ref_12"))
        // A bare word that is in none of the accepted code forms above stores nothing.
        assertEquals("", captured("hello"))
    }

    @Test
    fun humanMessages() {
        val model = CleverViewModel(app)
        assertEquals("Этот логин уже занят", model.human(ApiException("login_taken")))
        assertEquals("Вход только через Google или Telegram", model.human(ApiException("weak_password")))
        assertEquals("Конфиг не подошёл. Напишите в поддержку.", model.human(IllegalArgumentException("config error: no outbounds")))
        assertTrue(model.human(IOException("reset")).contains("vpn-site.example в браузере"))
        // An API code with no message of its own, such as an HTTP status, falls back to the
        // general retry text.
        assertEquals("Не вышло. Проверьте интернет и попробуйте ещё раз.", model.human(ApiException("http_502")))
    }

    @Test
    fun phaseCollectorKeepsClearsAndOpensPaywall() {
        val model = CleverViewModel(app)
        idle()
        VpnStatus.failed("no_subscription")
        idle()
        assertEquals("Сначала оформите подписку", model.state.value.error)
        // no_subscription sets the error but, unlike device_limit below, not the paywall.
        assertFalse(model.state.value.showPaywall)
        VpnStatus.idle()
        idle()
        // Going back to idle keeps the last error; only a new connecting phase clears it.
        assertEquals("Сначала оформите подписку", model.state.value.error)
        VpnStatus.connecting()
        idle()
        assertEquals("", model.state.value.error)
        VpnStatus.failed("device_limit")
        idle()
        assertTrue(model.state.value.showPaywall)
        VpnStatus.idle()
        idle()
        // Once set, the paywall flag also survives the return to idle.
        assertTrue(model.state.value.showPaywall)
    }

    @Test
    fun clearDropsOnlyTheToken() = runBlocking {
        store.save("t")
        store.saveServer("de-1")
        store.saveServersOpen(true)
        store.saveReferral(" u9 ")
        // A blank referral saved after a real one does not replace it, and the stored one is
        // trimmed, which is why referral() reads u9.
        store.saveReferral("  ")
        store.clear()
        assertNull(store.token())
        assertEquals("de-1", store.serverId())
        assertTrue(store.serversOpen())
        assertEquals("u9", store.referral())
    }
}
