/*
 * Renders the whole app from one UiState snapshot and turns every tap into one of the callbacks
 * passed in, so these composables keep no state of their own beyond scroll positions and the
 * clipboard handle. CleverRoot shows exactly one screen, chosen in a fixed order: Welcome, then
 * the Telegram wait, then the paywall, then the profile, and otherwise home. The paywall and
 * profile flags therefore only take effect once the screen is past sign-in. Page wraps the plain
 * screens in a padded scrolling column, phaseText labels the status chip, and Profile and gb
 * format the account card.
 */
package online.belrilor.clever.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import online.belrilor.clever.AuthScreen
import online.belrilor.clever.HomeScreen
import online.belrilor.clever.R
import online.belrilor.clever.Screen
import online.belrilor.clever.UiState
import online.belrilor.clever.vpn.VpnStatus

/** The whole UI: Welcome, the Telegram wait, or Home with its paywall and profile. */
@Composable
fun CleverRoot(
    state: UiState,
    checkTelegram: () -> Unit,
    openTelegram: () -> Unit,
    openLoginLink: () -> Unit,
    checkLogin: () -> Unit,
    togglePower: () -> Unit,
    stopVpn: () -> Unit,
    logout: () -> Unit,
    supportClick: () -> Unit,
    purchaseTariff: (tariffId: String, method: String) -> Unit,
    refreshTariffs: () -> Unit,
    downloadUpdate: () -> Unit,
    installDownloadedUpdate: () -> Unit,
    selectServer: (id: String) -> Unit,
    refreshServers: () -> Unit,
    completeOnboarding: () -> Unit,
    toggleAutorenew: () -> Unit,
    checkUpdate: () -> Unit,
    keepAliveSettings: () -> Unit,
    refreshProfile: () -> Unit,
    requestNotifications: () -> Unit,
    openTelegramRegister: () -> Unit,
    register: () -> Unit,
    pair: () -> Unit,
    onChange: (field: String, value: String) -> Unit,
    openPaywall: () -> Unit,
    closePaywall: () -> Unit,
    openProfile: () -> Unit,
    closeProfile: () -> Unit,
    toggleServers: () -> Unit,
    dismissUpdate: () -> Unit,
    goWelcome: () -> Unit,
    trial: () -> Unit,
    referralShareText: () -> String,
    markReferralCopied: () -> Unit,
) {
    CleverTheme {
        BrandBackdrop {
            // The branches are tried top to bottom. With both showPaywall and showProfile true the
            // paywall wins, and neither appears while the screen is Welcome or TelegramWait.
            when {
                // The sign-in buttons form a fixed header, and the auth form fills whatever height
                // is left below it.
                state.screen == Screen.Welcome -> Column(Modifier.fillMaxSize()) {
                    Column(
                        Modifier.padding(horizontal = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        WelcomeOrbit(Modifier.fillMaxWidth().height(200.dp))
                        // Every sign-in entry point is disabled while state.busy, so a second tap
                        // cannot start a parallel request.
                        CtaButton("Войти через Telegram", checkTelegram, enabled = !state.busy)
                        GhostButton(
                            "Регистрация в Telegram-боте",
                            openTelegramRegister,
                            enabled = !state.busy,
                            painter = painterResource(R.drawable.ic_telegram),
                        )
                        // The Google entry appears only when state.googleEnabled is set; otherwise
                        // the header has just the two Telegram buttons.
                        if (state.googleEnabled) {
                            GoogleButton(openLoginLink, enabled = !state.busy, painter = painterResource(R.drawable.ic_google))
                        }
                    }
                    // weight(1f) gives AuthScreen all the column height the header does not use.
                    Box(Modifier.weight(1f)) {
                        AuthScreen(state, onLogin = checkLogin, onRegister = register, onPair = pair, onChange = onChange)
                    }
                }
                // Besides sign-in finishing, goWelcome is the only way out of this screen; any
                // error from the wait shows in the banner below.
                state.screen == Screen.TelegramWait -> Page {
                    Text("Подтвердите вход в Telegram", style = MaterialTheme.typography.headlineMedium)
                    Text(
                        "В боте нажмите «Старт» — приложение войдёт само, как только бот подтвердит вход.",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    CtaButton("Открыть Telegram", openTelegram)
                    GhostButton("Назад", goWelcome)
                    ErrorBanner(state.error)
                }
                state.showPaywall -> Page {
                    Text("Тарифы", style = MaterialTheme.typography.headlineMedium)
                    // The whole card is the buy button, and it always pays by "sbp": tapping the
                    // tariff with id "month" calls purchaseTariff("month", "sbp").
                    state.tariffs.forEach { t ->
                        BrandCard(Modifier.fillMaxWidth(), onClick = { purchaseTariff(t.id, "sbp") }) {
                            Text(t.title, style = MaterialTheme.typography.titleLarge)
                            Text("${t.priceRub} ₽ · ${t.days} дн. · устройств: ${t.devices}")
                        }
                    }
                    // The extra-device card appears only when the catalog has one, and it goes
                    // through the same purchase callback as the tariffs.
                    state.extraDevice?.let { extra ->
                        BrandCard(Modifier.fillMaxWidth(), onClick = { purchaseTariff(extra.id, "sbp") }) {
                            Text(extra.title, style = MaterialTheme.typography.titleLarge)
                            Text("${extra.priceRub} ₽ · ещё одно устройство")
                        }
                    }
                    // The payment hint is drawn only when it has visible text, so an empty or
                    // blank hint takes no space.
                    if (state.payHint.isNotBlank()) Text(state.payHint, style = MaterialTheme.typography.bodyLarge)
                    ErrorBanner(state.error)
                    TextButton(onClick = refreshTariffs) { Text("Обновить тарифы") }
                    GhostButton("Закрыть", closePaywall)
                }
                state.showProfile -> Page {
                    // Profile emits its children straight into Page's column, so its spacing and
                    // scrolling come from Page.
                    Profile(state, purchaseTariff, toggleAutorenew, checkUpdate, referralShareText, markReferralCopied)
                    CtaButton("Закрыть", closeProfile)
                }
                else -> Column(Modifier.fillMaxSize()) {
                    Row(
                        Modifier.padding(start = 24.dp, end = 24.dp, top = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The chip is marked live only in the Connected phase; Connecting and
                        // Error use the same chip without it.
                        StatusChip(phaseText(state.vpnPhase), live = state.vpnPhase == VpnStatus.Phase.Connected)
                        // Equal weights split the row width left after the chip evenly between the
                        // two buttons.
                        GhostButton("Профиль", openProfile, Modifier.weight(1f))
                        GhostButton("Тарифы", openPaywall, Modifier.weight(1f))
                    }
                    // This box and the extras column below both take weight(1f), so they share the
                    // height under the header half and half. The extras column scrolls on its own.
                    Box(Modifier.weight(1f)) {
                        HomeScreen(
                            state,
                            onTrial = trial,
                            onPay = purchaseTariff,
                            onConnect = togglePower,
                            onDisconnect = stopVpn,
                            onRefresh = refreshProfile,
                            onLogout = logout,
                            onOpenSupport = supportClick,
                        )
                    }
                    Column(
                        Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        if (state.payHint.isNotBlank()) Text(state.payHint, style = MaterialTheme.typography.bodyLarge)
                        state.update?.let { update ->
                            BrandCard(Modifier.fillMaxWidth()) {
                                Text("Доступна версия ${update.versionName}", style = MaterialTheme.typography.titleLarge)
                                // Copied into a local val so the comparisons below can smart-cast
                                // it to a non-null Float.
                                val progress = state.updateProgress
                                // null means nothing has been downloaded yet, a value below 1 is a
                                // download in progress (0.4 draws a bar at 40%), and 1 or more
                                // means the file is ready to install.
                                when {
                                    progress == null -> CtaButton("Скачать обновление", downloadUpdate)
                                    progress < 1f -> LinearProgressIndicator(progress = { progress }, Modifier.fillMaxWidth())
                                    else -> CtaButton("Установить", installDownloadedUpdate)
                                }
                                // "Позже" hands off to dismissUpdate, which can clear state.update
                                // and hide the card whatever its progress.
                                TextButton(onClick = dismissUpdate) { Text("Позже") }
                            }
                        }
                        // The battery and notification card stays until completeOnboarding
                        // ("Готово") makes showKeepAlive false.
                        if (state.showKeepAlive) {
                            BrandCard(Modifier.fillMaxWidth()) {
                                Text(
                                    "Телефон может выключать VPN в фоне. Разрешите работу без ограничений батареи и уведомления.",
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                                TextButton(onClick = keepAliveSettings) { Text("Настройки батареи") }
                                TextButton(onClick = requestNotifications) { Text("Разрешить уведомления") }
                                CtaButton("Готово", completeOnboarding)
                            }
                        }
                        // The server list exists only with an active subscription. Its header
                        // toggles serversOpen, and the arrow shows which way it is set.
                        if (state.subscriptionActive) {
                            Text(
                                if (state.serversOpen) "Серверы ▴" else "Серверы ▾",
                                Modifier.fillMaxWidth().clickable(onClick = toggleServers).padding(vertical = 8.dp),
                                style = MaterialTheme.typography.titleLarge,
                            )
                            if (state.serversOpen) {
                                // A card is highlighted when its id equals selectedServerId, so at
                                // most one card is highlighted when server ids are unique.
                                state.servers.forEach { server ->
                                    BrandCard(
                                        Modifier.fillMaxWidth(),
                                        highlighted = server.id == state.selectedServerId,
                                        onClick = { selectServer(server.id) },
                                    ) {
                                        Text("${server.flag} ${server.title}", style = MaterialTheme.typography.titleMedium)
                                        if (server.hint.isNotBlank()) Text(server.hint)
                                        Text(
                                            when (val ping = server.pingMs) {
                                                null -> "пинг…"
                                                -1 -> "нет ответа"
                                                else -> "$ping мс"
                                            },
                                        )
                                    }
                                }
                                TextButton(onClick = refreshServers) { Text("Обновить серверы") }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** A padded, scrolling page for the screens that have no form of their own. */
@Composable
private fun Page(content: @Composable ColumnScope.() -> Unit) {
    // verticalScroll sits before padding, so the 24dp padding scrolls together with the content
    // instead of staying fixed at the edges.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

/**
 * An exhaustive when over the enum: adding a phase fails compilation until it gets a label here.
 */
private fun phaseText(phase: VpnStatus.Phase) = when (phase) {
    VpnStatus.Phase.Idle -> "Выключен"
    VpnStatus.Phase.Connecting -> "Подключение"
    VpnStatus.Phase.Connected -> "Защищено"
    VpnStatus.Phase.Error -> "Ошибка"
}

@Composable
private fun Profile(
    state: UiState,
    purchaseTariff: (String, String) -> Unit,
    toggleAutorenew: () -> Unit,
    checkUpdate: () -> Unit,
    referralShareText: () -> String,
    markReferralCopied: () -> Unit,
) {
    // The clipboard is read during composition and used later inside the copy button's click
    // handler.
    val clipboard = LocalClipboardManager.current
    Text("Профиль", style = MaterialTheme.typography.headlineMedium)
    BrandCard(Modifier.fillMaxWidth()) {
        Text("ID: ${state.userId}")
        Text("Логин: ${state.login.ifBlank { "—" }}")
        // A Telegram id of 0 prints as a dash, the same way the blank text fields do.
        Text("Telegram: ${state.telegramId.takeIf { it != 0L } ?: "—"}")
        Text("Тариф: ${state.tariffTitle.ifBlank { "—" }}${if (state.isTrial) " (пробный)" else ""}")
        Text("До: ${state.expiresAt.ifBlank { "—" }}")
        Text("Устройства: ${state.deviceLimit} из ${state.maxDevices}")
        // A limit of 0 or below prints as "∞"; usage is always printed.
        Text("Трафик: ${gb(state.trafficUsed)} из ${if (state.trafficLimit > 0) gb(state.trafficLimit) else "∞"}")
    }
    // The label shows the current state from UiState, and the button is disabled while a request
    // is running.
    GhostButton("Автопродление: ${if (state.autorenew) "вкл" else "выкл"}", toggleAutorenew, enabled = !state.busy)
    state.extraDevice?.let { extra ->
        GhostButton("Докупить устройство · ${extra.priceRub} ₽", { purchaseTariff(extra.id, "sbp") }, enabled = !state.busy)
    }
    ErrorBanner(state.error)
    BrandCard(Modifier.fillMaxWidth()) {
        Text("Приглашайте друзей", style = MaterialTheme.typography.titleLarge)
        Text(state.referralLink.ifBlank { "—" })
        Text("Приглашено: ${state.referralInvited} · оплатили: ${state.referralPaid} · баланс: ${state.referralBalance} ₽")
        Text("${state.referralPercent}% с оплат друзей, вывод от ${state.referralMinWithdraw} ₽")
    }
    // The label switches to "Скопировано" once referralCopied is set, and it only switches back
    // when that flag changes in state.
    GhostButton(if (state.referralCopied) "Скопировано" else "Скопировать ссылку", {
        // referralShareText is called at click time, so the copied text reflects the state when
        // the button is pressed.
        clipboard.setText(AnnotatedString(referralShareText()))
        markReferralCopied()
    })
    TextButton(onClick = checkUpdate) { Text("Проверить обновления") }
}

/**
 * Divides by 2^30 and keeps one decimal: 1,610,612,736 bytes prints as "1.5 ГБ". The decimal
 * separator follows the default locale.
 */
private fun gb(bytes: Long) = "%.1f ГБ".format(bytes / 1_073_741_824.0)
