/*
 * Holds the app's whole UI state in one StateFlow and drives it from network calls, local session
 * storage and the VPN phase stream. Screens call its public methods. Most login and account
 * actions go through auth or act, which share the same busy and error handling. applySession is
 * where a SessionDto is merged into UiState, and it also starts or stops the server sync loop. The
 * init block restores the saved token, then collects VpnStatus.phase for the rest of that
 * coroutine's life. Helper functions in other files reach in through the internal _state, api,
 * applySession, fetchApk and human members.
 */
package online.belrilor.clever

import android.app.Application
import android.content.Intent
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import online.belrilor.clever.api.CleverApi
import online.belrilor.clever.api.ServerDto
import online.belrilor.clever.api.SessionDto
import online.belrilor.clever.api.SessionStore
import online.belrilor.clever.vpn.DeviceId
import online.belrilor.clever.vpn.VpnPrefs
import online.belrilor.clever.vpn.VpnStatus
import online.belrilor.clever.vpn.needsKeepAliveHint

/** Extracts a referral code from a pasted link or a bare code such as `u123` or `ref_123`. */
private fun parseReferral(input: String): String {
    val v = input.trim()
    if (v.isBlank()) return ""
    // The input is tried in three ways, in order: a ref query parameter, then the custom-scheme
    // ref path, then the whole trimmed input if it matches the u-digits or ref_-digits forms. For
    // example, "x?ref=u42&y=1" gives "u42", "ref_u7" is kept as is, and "hello" gives "". An empty
    // result means the caller ignores the input.
    return Regex("[?&]ref=([^&#]+)").find(v)?.groupValues?.getOrNull(1)
        ?: Regex("clevervpn://ref/([^/?#]+)").find(v)?.groupValues?.getOrNull(1)
        ?: if (Regex("(?:ref_)?u\\d+").matches(v) || Regex("ref_\\d+").matches(v)) v else ""
}

class CleverViewModel(application: Application) : AndroidViewModel(application) {
    private val store = SessionStore(application)
    internal val api = CleverApi()
    /**
     * Internal so that payTariff, PhaseCollector and pingServers can write it. Every write goes
     * through update, so concurrent coroutines do not overwrite each other's changes.
     */
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state
    /**
     * At most one Telegram poll runs at a time; pollTelegram, goWelcome and logout cancel this
     * job.
     */
    private var telegramJob: Job? = null
    /**
     * The periodic server-list loop; applySession starts it for an active subscription and cancels
     * it otherwise.
     */
    private var syncJob: Job? = null
    /**
     * Set only after a download succeeds; until then installDownloadedUpdate does nothing.
     */
    private var downloadedApk: File? = null

    init {
        // Update info and the tariff catalog are fetched without a token, so they are ready on the
        // welcome screen as well.
        checkUpdate()
        refreshTariffs()
        viewModelScope.launch {
            val token = store.token()
            val serversOpen = store.serversOpen()
            // The hint shows only when the device needs it and the user has not dismissed it
            // before.
            val showKeepAlive = needsKeepAliveHint() && !VpnPrefs.keepAliveHidden(getApplication())
            _state.update {
                it.copy(
                    serversOpen = serversOpen,
                    showKeepAlive = showKeepAlive,
                )
            }
            // With a saved token the welcome screen is skipped and the session is fetched again.
            // Without one, the screen stays at its UiState default.
            if (!token.isNullOrBlank()) {
                _state.update {
                    it.copy(
                        screen = Screen.Home,
                        token = token,
                        serversOpen = serversOpen,
                        showKeepAlive = showKeepAlive,
                    )
                }
                refresh()
            }
            // collect suspends this coroutine for as long as the flow keeps emitting, so it must
            // stay the last step here.
            VpnStatus.phase.collect(PhaseCollector(this@CleverViewModel))
        }
    }

    fun checkUpdate() {
        viewModelScope.launch {
            // Failures are ignored, and update and googleEnabled keep their previous values. The
            // release is offered only if its versionCode is newer than the installed build and its
            // apkUrl is non-blank; otherwise update becomes null.
            runCatching { api.version() }.onSuccess { (version) ->
                _state.update {
                    it.copy(
                        // Вход через Google доступен, если задан client id.
                        googleEnabled = BuildConfig.GOOGLE_WEB_CLIENT_ID.isNotBlank(),
                        update = version.takeIf { release ->
                            release.versionCode > BuildConfig.VERSION_CODE && release.apkUrl.isNotBlank()
                        },
                    )
                }
            }
        }
    }

    fun refreshTariffs() {
        viewModelScope.launch {
            // On failure the previous catalog stays in state.
            runCatching { api.catalog() }.onSuccess { catalog ->
                _state.update {
                    it.copy(
                        tariffs = catalog.tariffs,
                        extraDevice = catalog.extraDevice,
                        maxDevices = catalog.maxDevices,
                    )
                }
            }
        }
    }

    /**
     * The credential flows read login, password, name or pairCode from the state snapshot taken
     * when the coroutine starts.
     */
    fun checkLogin() = auth { api.login(it.login, it.password, deviceName()) }

    fun register() = auth { api.register(it.login, it.password, it.name, deviceName()) }

    fun pair() = auth { api.pair(it.pairCode, deviceName()) }

    /** Field edits from AuthScreen, keyed "login", "password", "name" or "pairCode". */
    fun onChange(field: String, value: String) {
        // Unknown field keys leave the state unchanged.
        _state.update {
            when (field) {
                "login" -> it.copy(login = value)
                "password" -> it.copy(password = value)
                "name" -> it.copy(name = value)
                "pairCode" -> it.copy(pairCode = value)
                else -> it
            }
        }
    }

    /**
     * Sends the inverse of the current flag and applies the returned session. Without a token, act
     * returns and nothing happens.
     */
    fun toggleAutorenew() = act { applySession(api.autorenew(it, !_state.value.autorenew)) }

    fun refreshServers() {
        viewModelScope.launch { loadServers() }
    }

    fun installDownloadedUpdate() {
        val file = downloadedApk ?: return
        val app = getApplication<Application>()
        // NEW_TASK is required because the activity is started from an Application context rather
        // than an Activity.
        app.startActivity(installIntent(app, file).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun vpnDenied() {
        _state.update {
            it.copy(
                error = "Нужно разрешение VPN — без него туннель не поднять.",
            )
        }
    }

    fun dismissUpdate() {
        _state.update { it.copy(update = null, updateProgress = null) }
    }

    fun google(idToken: String) {
        // The stored referral is cleared only after api.google returns. A failed sign-in keeps it
        // for the next attempt.
        auth {
            val session = api.google(idToken, deviceName(), store.referral())
            store.clearReferral()
            session
        }
    }

    fun captureReferral(raw: String) {
        val code = parseReferral(raw)
        // A blank parse result saves nothing, so a referral already stored is not replaced.
        if (code.isBlank()) return
        viewModelScope.launch { store.saveReferral(code) }
    }

    fun referralShareText(): String {
        // Falls back to a fixed site address while the session has no referral link yet.
        val link = _state.value.referralLink.ifBlank { "https://vpn-site.example" }
        return "Привет, подключись по моей ссылке к VPN. Рекомендую, работает быстро и стабильно.\n$link"
    }

    fun markReferralCopied() {
        _state.update { it.copy(referralCopied = true) }
        // The flag reverts after 1.6 s. Each tap starts its own timer, so an earlier timer can
        // clear the flag before a later tap's 1.6 s are up.
        viewModelScope.launch {
            delay(1600)
            _state.update { it.copy(referralCopied = false) }
        }
    }

    fun googleFailed(message: String) {
        _state.update { it.copy(busy = false, error = message) }
    }

    fun downloadUpdate(onFile: (File) -> Unit) {
        val update = _state.value.update ?: return
        viewModelScope.launch {
            // A progress of 0 marks the start of a download; null means no download is shown.
            _state.update { it.copy(updateProgress = 0f, error = "") }
            try {
                // A null file becomes update_failed, which human turns into the download-failure
                // text.
                val file = withContext(Dispatchers.IO) { fetchUpdateFile(this@CleverViewModel, update) }
                    ?: error("update_failed")
                downloadedApk = file
                _state.update { it.copy(updateProgress = 1f) }
                // Runs on viewModelScope's main dispatcher, after downloadedApk is set.
                onFile(file)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the coroutine is not reported to the user as a
                // download error.
                throw e
            } catch (e: Throwable) {
                _state.update { it.copy(error = human(e), updateProgress = null) }
            }
        }
    }

    /**
     * Blocking; downloadUpdate calls it on Dispatchers.IO. Each download is written to the same
     * cache path, replacing the earlier file.
     */
    internal fun fetchApk(url: String): File {
        val directory = File(getApplication<Application>().cacheDir, "apk")
        directory.mkdirs()
        val file = File(directory, "clever-vpn.apk")
        // Uses a separate client with HTTP/1.1 only and minute-long call and read timeouts for a
        // large file.
        val client = OkHttpClient.Builder()
            .protocols(listOf(Protocol.HTTP_1_1))
            .retryOnConnectionFailure(true)
            .callTimeout(10, TimeUnit.MINUTES)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.MINUTES)
            .build()
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "CleverVPN/${BuildConfig.VERSION_NAME}")
            .header("Accept", "application/vnd.android.package-archive,application/octet-stream,*/*")
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("update_failed")
            val body = response.body ?: error("update_failed")
            // An unknown length (-1) is clamped to 1, so progress jumps to 1 on the first chunk
            // and stays there. With a known length of 20 MB and 400 KB read, progress is 0.02.
            val total = body.contentLength().coerceAtLeast(1L)
            var done = 0L
            // Starting at -1 means the first chunk is always reported.
            var reported = -1f
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        // End of stream (-1), or an empty read, ends the loop.
                        if (read <= 0) break
                        output.write(buffer, 0, read)
                        done += read
                        // Прогресс обновляем шагами не меньше 2%.
                        val progress = (done.toFloat() / total.toFloat()).coerceIn(0f, 1f)
                        // For example, with 0.10 last reported, 0.115 is skipped and 0.13 is
                        // reported.
                        if (progress - reported >= 0.02f) {
                            reported = progress
                            _state.update { it.copy(updateProgress = progress) }
                        }
                    }
                }
            }
            // A successful response of under 1,000,000 bytes is still treated as a failure.
            if (done < 1_000_000L) error("update_failed")
        }
        return file
    }

    fun goWelcome() {
        // Cancelling the poll keeps a late confirmation from switching the screen back to Home.
        telegramJob?.cancel()
        _state.update {
            it.copy(
                screen = Screen.Welcome,
                busy = false,
                error = "",
                telegramUrl = "",
            )
        }
    }

    fun closePaywall() {
        _state.update { it.copy(showPaywall = false) }
    }

    fun openPaywall() {
        // Opening the paywall also hides the profile, so only one of the two panels is shown.
        _state.update { it.copy(showPaywall = true, showProfile = false, error = "") }
    }

    fun openProfile() {
        _state.update { it.copy(showProfile = true, error = "") }
    }

    fun closeProfile() {
        _state.update { it.copy(showProfile = false) }
    }

    fun toggleServers() {
        viewModelScope.launch {
            val open = !_state.value.serversOpen
            // The flag is persisted before the state update; init reads it back through
            // store.serversOpen.
            store.saveServersOpen(open)
            _state.update { it.copy(serversOpen = open) }
        }
    }

    fun selectServer(id: String, then: (() -> Unit)? = null) {
        viewModelScope.launch {
            store.saveServer(id)
            _state.update { it.copy(selectedServerId = id) }
            // The optional callback runs only after the new id has been both stored and put into
            // state.
            then?.invoke()
        }
    }

    private fun startServerSync() {
        // If a loop is already running, one immediate load is done instead of starting a second
        // loop.
        if (syncJob?.isActive == true) {
            viewModelScope.launch { loadServers() }
            return
        }
        syncJob = viewModelScope.launch {
            while (isActive) {
                val token = _state.value.token
                // The loop ends by itself once the token is gone or the subscription is no longer
                // active; otherwise it reloads every 25 s.
                if (token.isNullOrBlank() || !_state.value.subscriptionActive) break
                loadServers()
                delay(25_000)
            }
        }
    }

    private suspend fun loadServers() {
        // Quietly does nothing without a token or an active subscription, and runCatching swallows
        // request errors.
        val token = _state.value.token ?: return
        if (!_state.value.subscriptionActive) return
        runCatching {
            val serverId = store.serverId()
            // Sends the saved server id together with the hardware id, platform and device name.
            api.xray(
                token,
                DeviceId.hwid(getApplication()),
                "Android",
                deviceName(),
                serverId,
            )
        }.onSuccess { bundle ->
            val selected = store.serverId()
                ?.takeIf { id -> bundle.servers.any { it.id == id } }
                ?: bundle.serverId
            // The selection is the saved id if the new list still contains it, otherwise the
            // bundle's serverId. For example, a saved "de1" missing from [nl1, fi1] falls back to
            // bundle.serverId. Only a non-blank selection is persisted.
            if (selected.isNotBlank()) {
                store.saveServer(selected)
            }
            // Old pings are carried over by id so the list keeps its numbers until new pings
            // arrive; new servers start with null.
            val old = _state.value.servers.associate { it.id to it.pingMs }
            val servers = bundle.servers.map { server ->
                server.copy(pingMs = old[server.id])
            }
            _state.update {
                it.copy(servers = servers, selectedServerId = selected)
            }
            // Pinging runs in its own coroutine, so loadServers returns without waiting for it.
            pingServers(servers)
        }
    }

    private fun pingServers(servers: List<ServerDto>) {
        // Calls the top-level two-argument pingServers on Dispatchers.IO.
        viewModelScope.launch(Dispatchers.IO) {
            pingServers(this@CleverViewModel, servers)
        }
    }

    fun dismissKeepAlive() {
        // Persisted, so init will not show the hint again.
        VpnPrefs.hideKeepAlive(getApplication())
        _state.update { it.copy(showKeepAlive = false) }
    }

    fun startTelegram(open: (String) -> Unit) {
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = "") }
            // The referral is sent but not cleared here; pollTelegram clears it after a confirmed
            // login.
            runCatching { api.telegramStart(deviceName(), store.referral()) }
                .onSuccess { (loginId, url) ->
                    _state.update { it.copy(screen = Screen.TelegramWait, busy = false, telegramUrl = url) }
                    open(url)
                    // open(url) has already been called, and the poll starts only after the URL
                    // comes back.
                    pollTelegram(loginId)
                }
                .onFailure { error ->
                    _state.update { it.copy(busy = false, error = human(error)) }
                }
        }
    }

    fun trial() = act { applySession(api.trial(it)) }

    fun refresh() {
        viewModelScope.launch {
            val token = _state.value.token ?: return@launch
            runCatching { api.session(token) }.onSuccess(::applySession)
        }
    }

    fun pay(
        tariffId: String,
        method: String,
        openUrl: (String) -> Unit,
    ) = act {
        // act handles busy and error around payTariff, which applies the refreshed session itself.
        payTariff(this, it, tariffId, method, openUrl)
    }

    fun onPower(connect: () -> Unit) {
        val state = _state.value
        // Presses are ignored while the VPN is connected or connecting.
        if (state.vpnPhase == VpnStatus.Phase.Connected || state.vpnPhase == VpnStatus.Phase.Connecting) return
        if (state.subscriptionActive) {
            connect()
            return
        }
        // When a trial is available, it is started and connect runs only after the trial session
        // is applied. If the trial fails, the error is shown and the paywall opens.
        if (state.trialAvailable) {
            viewModelScope.launch {
                _state.update { it.copy(busy = true, error = "") }
                val token = state.token ?: return@launch
                runCatching { api.trial(token) }
                    .onSuccess {
                        applySession(it)
                        connect()
                    }
                    .onFailure {
                        _state.update { st -> st.copy(busy = false, error = human(it), showPaywall = true) }
                    }
            }
            return
        }
        // With neither a subscription nor a trial, only the paywall opens.
        _state.update { it.copy(error = "", showPaywall = true) }
    }

    fun logout() {
        // Both loops are cancelled first, so neither can write account data back after the store
        // is cleared.
        telegramJob?.cancel()
        syncJob?.cancel()
        viewModelScope.launch {
            store.clear()
            _state.update {
                // A fresh UiState keeps the catalog, the server list, the selection, update info
                // and UI preferences; every account and session field returns to its default.
                UiState(
                    screen = Screen.Welcome,
                    tariffs = it.tariffs,
                    extraDevice = it.extraDevice,
                    maxDevices = it.maxDevices,
                    serversOpen = it.serversOpen,
                    servers = it.servers,
                    selectedServerId = it.selectedServerId,
                    googleEnabled = it.googleEnabled,
                    update = it.update,
                    showKeepAlive = it.showKeepAlive,
                )
            }
        }
    }

    private fun pollTelegram(loginId: String) {
        telegramJob?.cancel()
        telegramJob = viewModelScope.launch {
            var checks = 0
            // Up to 120 checks, 1.5 s apart, give about three minutes. A null session or any
            // failure other than expired_code just counts as one check.
            while (checks < 120) {
                if (!isActive) return@launch
                delay(1500)
                runCatching { api.telegramPoll(loginId) }
                    .onSuccess { session ->
                        // Null: the bot has not confirmed yet, poll again.
                        if (session == null) return@onSuccess
                        // A session without a token is saved as an empty string, while
                        // applySession keeps any token already in state.
                        val token = session.token ?: ""
                        store.save(token)
                        store.clearReferral()
                        applySession(session)
                        return@launch
                    }
                    .onFailure { error ->
                        if (error.message?.contains("expired_code") == true) {
                            _state.update {
                                it.copy(
                                    screen = Screen.Welcome,
                                    busy = false,
                                    error = "Время входа истекло. Попробуйте ещё раз.",
                                )
                            }
                            return@launch
                        }
                    }
                checks += 1
            }
            // Reached only when all 120 checks passed without a confirmation or expiry.
            _state.update {
                it.copy(screen = Screen.Welcome, error = "Telegram не подтвердил вход. Нажмите ещё раз.", busy = false)
            }
        }
    }

    /**
     * block receives the state snapshot at launch. On success the token is saved before
     * applySession, which also clears busy; on failure human turns the error into text.
     */
    private fun auth(thenConnect: (() -> Unit)? = null, block: suspend (UiState) -> SessionDto) {
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = "") }
            runCatching { block(_state.value) }.onSuccess {
                val token = it.token ?: ""
                store.save(token)
                applySession(it)
                thenConnect?.invoke()
            }.onFailure { error ->
                _state.update { it.copy(busy = false, error = human(error)) }
            }
        }
    }

    private fun act(block: suspend (String) -> Unit) {
        // Without a token nothing launches, so busy is never set.
        val token = _state.value.token ?: return
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = "") }
            // block must apply any session itself; success here only clears busy.
            runCatching { block(token) }.onSuccess {
                _state.update { st -> st.copy(busy = false) }
            }.onFailure { error ->
                _state.update { it.copy(busy = false, error = human(error)) }
            }
        }
    }

    /**
     * Merges the server session into state. Blank name, login, referralLink and token, a zero
     * telegramId or userId, and a non-positive referral percent or minimum keep the values already
     * in state. All other fields are overwritten. For example, referralPercent 0 keeps an existing
     * 10.
     */
    internal fun applySession(session: SessionDto) {
        _state.update {
            it.copy(
                screen = Screen.Home,
                name = session.userName.ifBlank { it.name },
                login = session.login.ifBlank { it.login },
                telegramId = session.telegramId.takeIf { id -> id != 0L } ?: it.telegramId,
                token = session.token ?: it.token,
                busy = false,
                error = "",
                trialAvailable = session.trialAvailable,
                subscriptionActive = session.subscriptionActive,
                expiresAt = session.expiresAt,
                tariffTitle = session.tariffTitle,
                isTrial = session.isTrial,
                deviceLimit = session.deviceLimit,
                userId = session.userId.takeIf { id -> id != 0L } ?: it.userId,
                trafficUsed = session.trafficUsed,
                trafficLimit = session.trafficLimit,
                supportUrl = session.supportUrl,
                autorenew = session.autorenew,
                telegramUrl = "",
                referralLink = session.referralLink.ifBlank { it.referralLink },
                referralInvited = session.referralInvited,
                referralPaid = session.referralPaid,
                referralBalance = session.referralBalance,
                referralPercent = session.referralPercent.takeIf { it > 0 } ?: it.referralPercent,
                referralMinWithdraw = session.referralMinWithdraw.takeIf { it > 0 } ?: it.referralMinWithdraw,
            )
        }
        // Server sync is kept in step with the subscription: started when it is active, cancelled
        // when not.
        if (session.subscriptionActive) {
            startServerSync()
        } else {
            syncJob?.cancel()
        }
    }

    /**
     * trim removes the stray space when either Build field is blank.
     */
    private fun deviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    internal fun human(e: Throwable): String {
        val m = e.message.orEmpty()
        // Substrings are checked in order and the first match wins. For example, a message
        // containing both invalid_code and expired_code gets the invalid_code text. PhaseCollector
        // relies on this by wrapping VPN error codes in a RuntimeException.
        return when {
            m.contains("auth_closed") -> "Вход только через Google или Telegram"
            m.contains("login_taken") -> "Этот логин уже занят"
            m.contains("invalid_credentials") -> "Не получилось войти. Попробуйте Google или Telegram."
            m.contains("invalid_login") || m.contains("weak_password") -> "Вход только через Google или Telegram"
            m.contains("invalid_code") -> "Код не подходит или уже использован"
            m.contains("expired_code") -> "Код истёк — начните вход заново"
            m.contains("trial_used") -> "Пробный период уже был"
            m.contains("payment_unavailable") -> "Оплата сейчас недоступна"
            m.contains("no_subscription") -> "Сначала оформите подписку"
            m.contains("hwid_required") -> "Не удалось определить устройство"
            m.contains("config_unavailable") -> "Сервер не отдал конфиг. Попробуйте ещё раз через минуту."
            m.contains("device_limit") -> "Все слоты заняты. В профиле можно докупить устройство — до конца текущей подписки."
            m.contains("addon_requires_sub") -> "Сначала оформите подписку, потом докупите устройство."
            m.contains("bad_config") || m.contains("config error") -> "Конфиг не подошёл. Напишите в поддержку."
            m.contains("vpn_permission") -> "Нужно разрешение VPN"
            m.contains("vpn_interface") || m.contains("startup failed") -> "Не удалось поднять туннель. Закройте другие VPN и попробуйте снова."
            m.contains("google_unavailable") -> "Вход через Google ещё настраиваем"
            m.contains("invalid_google") -> "Google не подтвердил вход. Попробуйте ещё раз."
            m.contains("update_failed") -> "Не удалось скачать обновление. Попробуйте с сайта vpn-site.example."
            m.contains("no_session") -> "Сессия слетела. Войдите ещё раз."
            // Any IOException without a known code falls into this download-failure text rather
            // than the generic one.
            e is IOException || e::class.java.simpleName.contains("NetworkOnMainThread") ->
                "Не удалось скачать обновление. Откройте vpn-site.example в браузере или поставьте APK с сайта."
            else -> "Не вышло. Проверьте интернет и попробуйте ещё раз."
        }
    }
}
