/*
 * Robolectric end-to-end tests of the signed-in account flows. Each test seeds a user through
 * AppDriver.signedIn, launches MainActivity, taps visible texts and waits on screen text or
 * view-model state. Payment happens outside the app, through backend.markPaid on the checkout URL
 * the app opened, and the app only shows the new status after "Обновить статус".
 */
package online.belrilor.clever

import android.Manifest
import android.content.ClipboardManager
import android.provider.Settings
import kotlinx.coroutines.runBlocking
import online.belrilor.clever.vpn.VpnPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class AccountTest : AppDriver() {
    @Test
    fun profileAutorenewExtraDeviceAndReferralCopy() {
        signedIn()
        launch()
        // The profile loads asynchronously, so the test waits for the home screen before opening
        // the profile.
        waitFor("home") { shows("Подписка до") }
        click("Профиль")
        // For a freshly paid month user the expected values are deviceLimit 3 and maxDevices 5;
        // buying a slot below raises the limit to 4.
        assertTrue(shows("Устройства: 3 из 5"))
        click("Автопродление: выкл")
        waitFor("autorenew") { shows("Автопродление: вкл") }
        click("Докупить устройство")
        // Marking the checkout URL paid plays the part of the user paying in the browser.
        backend.markPaid(openedUrl())
        click("Закрыть")
        waitFor("note") { shows("После оплаты слот появится сам") }
        click("Обновить статус")
        // The new slot appears only after the status refresh, not at the moment the payment is
        // marked.
        waitFor("slot") { state.deviceLimit == 4 }
        click("Профиль")
        click("Скопировать ссылку")
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // endsWith allows text before the link; the link itself is the backend base followed by
        // "?ref=u" and the user id.
        assertTrue(clip.endsWith("${backend.base}/?ref=u${state.userId}"))
        assertTrue(shows("Скопировано"))
        click("Закрыть")
        assertFalse(state.showProfile)
    }

    @Test
    fun trialDayStartsASubscription() {
        signedIn(paid = false)
        launch()
        waitFor("offer") { shows("Пробный день") }
        click("Пробный день")
        // The trial counts only once the subscription line shows and isTrial is set; the offer
        // must then be gone.
        waitFor("trial") { shows("Подписка до") && state.isTrial }
        assertFalse(shows("Пробный день"))
    }

    @Test
    fun paywallOpensCheckoutWhichStaysUnpaidUntilPaid() {
        signedIn(paid = false)
        launch()
        waitFor("tariffs") { state.tariffs.isNotEmpty() }
        click("Тарифы")
        click("Обновить тарифы")
        click("Месяц")
        val checkout = openedUrl()
        // Choosing a tariff closes the paywall and leaves the "return after paying" hint on the
        // home screen.
        waitFor("hint") { !state.showPaywall && shows("После оплаты вернитесь сюда") }
        // Only loading the checkout page, without markPaid, must leave the subscription inactive
        // after a refresh.
        open(checkout)
        click("Обновить статус")
        idle(1000)
        assertFalse(state.subscriptionActive)
        backend.markPaid(checkout)
        click("Обновить статус")
        waitFor("paid") { shows("Подписка до") && state.tariffTitle == "Месяц" }
        click("Тарифы")
        click("Закрыть")
        assertFalse(state.showPaywall)
    }

    @Test
    fun updateDownloadsInstallsAndIsDismissed() {
        signedIn()
        launch()
        waitFor("update") { shows("Доступна версия 0.4.8") }
        click("Скачать обновление")
        // The test needs progress to reach exactly 1f; that is the value at which the install
        // button replaces the progress bar.
        waitFor("download") { state.updateProgress == 1f }
        // Both download and install are expected to start an activity with the APK MIME type.
        assertEquals("application/vnd.android.package-archive", started().type)
        click("Установить")
        assertEquals("application/vnd.android.package-archive", started().type)
        click("Позже")
        // "Позже" clears the offer, and "Проверить обновления" in the profile must bring it back.
        assertNull(state.update)
        click("Профиль")
        click("Проверить обновления")
        waitFor("update again") { state.update != null }
    }

    @Test
    fun tooSmallApkIsRefused() {
        // The backend serves an APK of 999,999 bytes, which the app must refuse. updateProgress
        // returns to null, so the download button comes back.
        backend.apkBytes = 999_999
        signedIn()
        launch()
        waitFor("update") { shows("Доступна версия") && shows("Подписка до") }
        click("Скачать обновление")
        waitFor("refusal") { shows("Не удалось скачать обновление. Попробуйте с сайта") }
        assertNull(state.updateProgress)
    }

    @Test
    fun keepAliveHintOnMakersThatStopApps() {
        // "Xiaomi" is in the manufacturer list, so the battery hint must appear.
        ShadowBuild.setManufacturer("Xiaomi")
        signedIn()
        launch()
        waitFor("hint") { shows("Настройки батареи") }
        click("Настройки батареи")
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started().action)
        click("Разрешить уведомления")
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        click("Готово")
        assertFalse(shows("Настройки батареи"))
        // "Готово" must hide the card and also persist that choice in VpnPrefs.
        assertTrue(VpnPrefs.keepAliveHidden(app))
    }

    @Test
    fun supportOpensTheSessionsLink() {
        signedIn()
        launch()
        waitFor("home") { shows("Подписка до") }
        click("Поддержка")
        assertEquals("${backend.base}/support", openedUrl())
    }

    @Test
    fun logoutStopsTheTunnelAndKeepsCatalog() {
        signedIn()
        launch()
        waitFor("servers") { state.servers.isNotEmpty() && state.update != null }
        click("Выйти")
        waitFor("welcome") { shows("Войти через Telegram") }
        // Logout must send the service a STOP intent and delete the token, while tariffs, servers
        // and the update offer stay in state.
        assertTrue(shadowOf(app).nextStartedService.action!!.endsWith("STOP"))
        assertNull(runBlocking { store.token() })
        assertTrue(state.tariffs.isNotEmpty() && state.servers.isNotEmpty())
        assertNotNull(state.update)
    }
}
