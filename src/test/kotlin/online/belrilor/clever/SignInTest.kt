/*
 * Drives the sign-in screens end to end against Backend: Telegram login through the bot link,
 * Google through a deep link, password register and login, pair codes from the bot, and a referral
 * link carried into a new account. Each test starts the activity, acts through visible texts and
 * waits on screen state or on what the store and backend hold. TelegramExpiryTest builds its
 * backend with a zero login window, so every Telegram login has already expired when it is polled.
 */
package online.belrilor.clever

import android.content.Intent
import android.net.Uri
import backend.Backend
import kotlinx.coroutines.runBlocking
import online.belrilor.clever.api.CleverApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest : AppDriver() {
    @Test
    fun startShowsWelcomeWithoutTokenAndHomeWithOne() {
        launch()
        assertTrue(shows("Войти через Telegram") && shows("Продолжить с Google"))
        waitFor("catalog") { state.tariffs.isNotEmpty() }
        signedIn()
        launch()
        waitFor("home after refresh") { shows("Привет, Аня") && shows("Подписка до") }
    }

    @Test
    fun telegramSignInWaitsForTheBot() {
        launch()
        click("Войти через Telegram")
        waitFor("wait screen") { state.screen == Screen.TelegramWait }
        // The bot link is kept so the retry button can be checked to open the same link, not start
        // a new login.
        val botUrl = openedUrl()
        // Three seconds must not leave the wait screen, because the backend answers pending until
        // the bot link is opened or five minutes pass.
        idle(3000)
        assertEquals(Screen.TelegramWait, state.screen)
        click("Открыть Telegram")
        assertEquals(botUrl, openedUrl())
        // Opening the bot link makes the backend create a Telegram user and bind it to the login;
        // the next poll then returns a session, whose token the store keeps.
        open(botUrl)
        waitFor("home") { state.screen == Screen.Home }
        assertTrue(runBlocking { store.token() }!!.isNotBlank())
    }

    @Test
    fun telegramBackReturnsToWelcome() {
        launch()
        click("Регистрация в Telegram-боте")
        waitFor("wait screen") { shows("Подтвердите вход в Telegram") }
        click("Назад")
        assertEquals(Screen.Welcome, state.screen)
    }

    @Test
    fun googleSignInAndFailure() {
        launch()
        click("Продолжить с Google")
        val link = Uri.parse(openedUrl())
        assertEquals(BuildConfig.GOOGLE_WEB_CLIENT_ID, link.getQueryParameter("client_id"))
        // The Google page must send its answer back to the app's own scheme, which is how
        // deliver() below can hand it in as a deep link.
        assertEquals("clevervpn://google", link.getQueryParameter("redirect_uri"))
        deliver("clevervpn://google?error=access_denied")
        assertTrue(shows("Google не подтвердил вход"))
        // The error answer leaves the user on sign-in with a message; a later id_token still signs
        // in, and the backend names every new Google user Google.
        deliver("clevervpn://google?id_token=tok-1")
        waitFor("home") { shows("Привет, Google") }
    }

    @Test
    fun passwordRegisterLoginAndPair() {
        launch()
        type("Email или", "anna@example.org")
        type("Пароль", "secret1")
        type("Имя", "Анна")
        click("Зарегистрироваться")
        waitFor("home") { shows("Привет, Анна") }
        click("Выйти")
        waitFor("welcome") { state.screen == Screen.Welcome }
        type("Email или", "anna@example.org")
        type("Пароль", "wrong-1")
        click("Войти")
        // A wrong password gets invalid_credentials (401) from the backend.
        waitFor("refusal") { shows("Не получилось войти") }
        type("Пароль", "secret1")
        click("Войти")
        // The backend matches the login after trimming and the password exactly.
        waitFor("home") { state.screen == Screen.Home && state.login == "anna@example.org" }
        click("Выйти")
        // The bot's pair endpoint creates Telegram user 42 and a six-digit code; the code is
        // removed on first use and signs in as that user, so telegramId becomes 42.
        val code = org.json.JSONObject(open("${backend.base}/bot/pair?tg=42")).getString("code")
        type("Код привязки", code)
        click("Привязать подписку из бота")
        waitFor("home") { state.telegramId == 42L }
    }

    @Test
    fun registerRulesReachTheForm() {
        launch()
        type("Email или", "taken@example.org")
        type("Пароль", "secret1")
        click("Зарегистрироваться")
        waitFor("home") { state.screen == Screen.Home }
        click("Выйти")
        click("Зарегистрироваться")
        waitFor("blank login") { shows("Вход только через Google или Telegram") }
        type("Email или", "taken@example.org")
        type("Пароль", "secret1")
        // The same login a second time gets login_taken (409) from the backend.
        click("Зарегистрироваться")
        waitFor("taken") { shows("Этот логин уже занят") }
        // 000000 lies outside the 100000..999999 range the bot draws codes from, so it never
        // matches and gets invalid_code.
        type("Код привязки", "000000")
        click("Привязать подписку из бота")
        waitFor("bad code") { shows("Код не подходит") }
    }

    @Test
    fun referralLinkIsSentWithSignInThenCleared() {
        // The owner registers straight through CleverApi so its user id is known; the link's u<id>
        // code then names it as referrer.
        val owner = runBlocking { CleverApi().register("owner", "secret1", "Owner", "Pixel") }
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("clevervpn://ref/u${owner.userId}")))
        waitFor("stored") { runBlocking { store.referral() } == "u${owner.userId}" }
        click("Войти через Telegram")
        waitFor("wait") { state.screen == Screen.TelegramWait }
        open(openedUrl())
        waitFor("home") { state.screen == Screen.Home }
        // After sign-in the stored referral is emptied, and the backend counted one invite for the
        // owner when it created the Telegram user with that code.
        assertEquals("", runBlocking { store.referral() })
        assertEquals(1, runBlocking { CleverApi().session(owner.token!!) }.referralInvited)
    }
}

@RunWith(RobolectricTestRunner::class)
class TelegramExpiryTest : AppDriver() {
    /**
     * A zero window makes expired() true at the first poll, since any elapsed time is at least
     * zero.
     */
    override fun makeBackend() = Backend(telegramLoginMillis = 0)

    @Test
    fun expiredTelegramLoginReturnsToWelcome() {
        launch()
        click("Войти через Telegram")
        // The 410 expired_code answer sends the app back to the welcome screen with the expiry
        // message.
        waitFor("expiry") { state.screen == Screen.Welcome && shows("Время входа истекло") }
    }
}
