/*
 * Drives the VPN power button, the server list and the service against the backend, checking both
 * the screen and what XrayCore is running. The backend tags a config's first outbound with its
 * server id, so runningServer() tells which server the running config came from, or null when
 * nothing runs. connect() grants VPN permission in advance so no consent screen appears, then lets
 * the service handle its queued intents. The failure tests push the backend into each refusal: no
 * subscription, a full device list and a config with no outbounds.
 */
package online.belrilor.clever

import android.app.Activity
import backend.Backend
import kotlinx.coroutines.runBlocking
import online.belrilor.clever.api.CleverApi
import online.belrilor.clever.vpn.CleverVpnService
import online.belrilor.clever.vpn.VpnPrefs
import online.belrilor.clever.vpn.VpnStatus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import xray.XrayCore

@RunWith(RobolectricTestRunner::class)
class VpnTest : AppDriver() {
    private fun runningServer() = XrayCore.running?.let {
        JSONObject(it.first).getJSONArray("outbounds").getJSONObject(0).getString("tag")
    }

    private fun connect() {
        // A null prepare result means permission is already given, so no consent screen is
        // started.
        ShadowVpnService.setPrepareResult(null)
        click("Подключить")
        runServiceIntents()
        waitFor("connected") { shows("VPN включён") }
    }

    @Test
    fun powerConnectsThroughTheServiceAndDisconnects() {
        signedIn()
        launch()
        waitFor("home") { shows("Подписка до") }
        connect()
        assertEquals(VpnStatus.Phase.Connected, state.vpnPhase)
        // With no saved server the backend falls back to its first server, nl-1.
        assertEquals("nl-1", runningServer())
        // The wanted flag, set on connect and cleared on disconnect, is what the restart test at
        // the end relies on.
        assertTrue(VpnPrefs.wanted(app))
        click("Отключить")
        runServiceIntents()
        waitFor("idle") { state.vpnPhase == VpnStatus.Phase.Idle && shows("Подключить") }
        assertNull(XrayCore.running)
        assertFalse(VpnPrefs.wanted(app))
    }

    @Test
    fun refusedPermissionShowsWhy() {
        signedIn()
        launch()
        waitFor("home") { shows("Подписка до") }
        click("Подключить")
        // Without permission the app asks for consent; refusing it must show the reason and start
        // no service.
        val consent = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null)
        idle()
        assertTrue(shows("Нужно разрешение VPN"))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun powerWithoutSubscriptionTakesTheTrialThenConnects() {
        signedIn(paid = false)
        launch()
        waitFor("offer") { shows("Пробный день") }
        ShadowVpnService.setPrepareResult(null)
        // onPower is called directly with the activity's start function; with no subscription it
        // takes the trial first and then starts the service.
        activity.viewModel.onPower(activity::startVpn)
        waitFor("trial") { state.isTrial }
        runServiceIntents()
        waitFor("connected") { shows("VPN включён") }
    }

    @Test
    fun serviceFailuresReachTheScreen() {
        val token = signedIn(paid = false)
        launch()
        waitFor("offer") { shows("Пробный день") }
        CleverVpnService.start(activity)
        runServiceIntents()
        // The user is neither paid nor on trial, so the backend answers no_subscription, and does
        // so before it records the app's hwid.
        waitFor("no subscription") { shows("Сначала оформите подписку") }
        assertFalse(state.showPaywall)
        backend.markPaid(runBlocking { CleverApi().pay(token, "month", "sbp") })
        // Paying for month sets the device limit to 3; three other hwids then fill every slot, so
        // the app's hwid, never recorded, is a fourth one and gets device_limit.
        runBlocking { repeat(3) { CleverApi().xray(token, "other-$it", "Android", "Pixel") } }
        CleverVpnService.start(activity)
        runServiceIntents()
        waitFor("device limit") { state.showPaywall && shows("Все слоты заняты") }
    }

    @Test
    fun rejectedConfigFails() {
        // This server's config has no outbounds; saving its id makes the backend hand it out, and
        // the core's refusal must show as the config message with nothing left running.
        backend.servers += Backend.Server("bad", "bad", "Сломанный", "", "XX", "🏳", 1, brokenConfig = true)
        signedIn()
        runBlocking { store.saveServer("bad") }
        launch()
        waitFor("home") { shows("Подписка до") }
        CleverVpnService.start(activity)
        runServiceIntents()
        waitFor("config error") { shows("Конфиг не подошёл") }
        assertNull(XrayCore.running)
    }

    @Test
    fun serverListPingsSelectsAndRestarts() {
        signedIn()
        launch()
        waitFor("servers") { state.servers.size == 3 }
        click("Серверы ▾")
        // Two of the three servers point at ports with a listener and the third at a closed port,
        // so exactly two rows show a time in ms and one shows no answer.
        waitFor("pings") { shows("нет ответа") && texts().count { it.endsWith(" мс") } == 2 }
        assertTrue(runBlocking { store.serversOpen() })
        ShadowVpnService.setPrepareResult(null)
        click("Германия")
        runServiceIntents()
        waitFor("connected") { shows("VPN включён") }
        assertEquals("de-1", runningServer())
        click("Нидерланды")
        // Choosing another server while connected sends a restart intent rather than a plain
        // start.
        assertTrue(shadowOf(app).peekNextStartedService().action!!.endsWith("RESTART"))
        runServiceIntents()
        waitFor("restarted") { runningServer() == "nl-1" && state.vpnPhase == VpnStatus.Phase.Connected }
        assertEquals("nl-1", runBlocking { store.serverId() })
        click("Обновить серверы")
        click("Серверы ▴")
        // Collapsing the list hides its rows.
        assertFalse(shows("Германия"))
    }

    @Test
    fun systemRestartReconnectsOnlyWhenWanted() {
        signedIn()
        launch()
        // Started directly rather than through CleverVpnService.start, the service stays idle
        // while the wanted flag is off and connects once it is set.
        val service = org.robolectric.Robolectric.buildService(CleverVpnService::class.java).create()
        service.startCommand(0, 1)
        idle()
        assertEquals(VpnStatus.Phase.Idle, VpnStatus.phase.value)
        VpnPrefs.setWanted(app, true)
        service.startCommand(0, 2)
        waitFor("connected") { VpnStatus.phase.value == VpnStatus.Phase.Connected }
    }
}
