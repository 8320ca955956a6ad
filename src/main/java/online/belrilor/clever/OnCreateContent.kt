/*
 * Builds the app's top-level screen by collecting the view model's state flow and passing it,
 * together with a set of remembered callbacks, into CleverRoot. Most callbacks are bound method
 * references to the view model. The rest combine view model calls with activity actions such as
 * opening URLs, starting the VPN or stopping the VPN service. Each callback is wrapped in
 * remember, keyed on the activity or view model, so CleverRoot gets the same lambda instances
 * across recompositions. The private helpers at the end turn the current state's URLs into openUrl
 * calls, handling blank values.
 */
package online.belrilor.clever

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import online.belrilor.clever.ui.CleverRoot
import online.belrilor.clever.vpn.CleverVpnService
import online.belrilor.clever.vpn.VpnStatus
import online.belrilor.clever.vpn.openKeepAliveSettings

/**
 * Implements a composable function type, so an instance can be passed wherever a composable
 * content lambda is expected, with the activity giving access to the view model and platform
 * actions.
 */
internal class OnCreateContent(
    private val activity: MainActivity,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Collecting here makes every emission of the view model's state flow trigger
            // recomposition of this block.
            val stateHolder = activity.viewModel.state.collectAsState()
            // The delegated state reads stateHolder.value on each access, so lambdas that capture
            // it see the latest state when invoked, not the value from when they were remembered.
            val state by stateHolder
            val openLoginLink = remember(activity) { activity::openLoginLink }
            // Keying on the view model means the bound references are rebuilt only if a different
            // view model instance appears; otherwise CleverRoot receives the same instances on
            // every recomposition.
            val checkLogin = remember(activity.viewModel) { activity.viewModel::checkLogin }
            val refreshTariffs = remember(activity.viewModel) { activity.viewModel::refreshTariffs }
            val installDownloadedUpdate = remember(activity.viewModel) {
                activity.viewModel::installDownloadedUpdate
            }
            val refreshServers = remember(activity.viewModel) { activity.viewModel::refreshServers }
            // The onboarding completion callback is bound to dismissKeepAlive.
            val completeOnboarding = remember(activity.viewModel) { activity.viewModel::dismissKeepAlive }
            val toggleAutorenew = remember(activity.viewModel) { activity.viewModel::toggleAutorenew }
            val checkUpdate = remember(activity.viewModel) { activity.viewModel::checkUpdate }
            val refreshProfile = remember(activity.viewModel) { activity.viewModel::refresh }
            val requestNotifications = remember(activity) { activity::requestNotificationPermission }
            val openTelegramRegister = remember(activity) { activity::openTelegramRegister }
            val checkTelegram = remember(activity) {
                { activity.viewModel.startTelegram(activity::openUrl) }
            }
            // Keyed on stateHolder, which keeps the same identity across recompositions, so the
            // lambda is not rebuilt when the state changes but still reads the current state
            // through the delegate.
            val openTelegram = remember(stateHolder, activity) {
                { openTelegramLink(activity, state) }
            }
            val togglePower = remember(activity) {
                { activity.viewModel.onPower(activity::startVpn) }
            }
            val stopVpn = remember(activity) {
                { CleverVpnService.stop(activity) }
            }
            // The VPN service is stopped before the view model logs out, so the tunnel is shut
            // down before the session is cleared.
            val logout = remember(activity) {
                {
                    CleverVpnService.stop(activity)
                    activity.viewModel.logout()
                }
            }
            val supportClick = remember(stateHolder, activity) {
                { openSupport(activity, state) }
            }
            // The two String parameters are a tariff id and a payment method, forwarded unchanged;
            // the view model receives openUrl to launch whatever payment URL it produces.
            val purchaseTariff = remember(activity) {
                { tariffId: String, method: String ->
                    activity.viewModel.pay(tariffId, method, activity::openUrl)
                }
            }
            // installUpdate is handed over as a callback, so installation starts only once the
            // view model's download finishes.
            val downloadUpdate = remember(activity) {
                {
                    activity.viewModel.downloadUpdate(
                        activity::installUpdate,
                    )
                }
            }
            val selectServer = remember(activity) {
                { id: String ->
                    activity.viewModel.selectServer(id) {
                        // A running tunnel is restarted to pick up the new server; otherwise it is started.
                        val phase = activity.viewModel.state.value.vpnPhase
                        if (phase == VpnStatus.Phase.Connected || phase == VpnStatus.Phase.Connecting) {
                            CleverVpnService.restart(activity)
                        } else {
                            activity.viewModel.onPower(activity::startVpn)
                        }
                    }
                }
            }
            val keepAliveSettings = remember(activity) {
                { openKeepAliveSettings(activity) }
            }
            val register = remember(activity.viewModel) { activity.viewModel::register }
            val pair = remember(activity.viewModel) { activity.viewModel::pair }
            val onChange = remember(activity.viewModel) { activity.viewModel::onChange }
            val openPaywall = remember(activity.viewModel) { activity.viewModel::openPaywall }
            val closePaywall = remember(activity.viewModel) { activity.viewModel::closePaywall }
            val openProfile = remember(activity.viewModel) { activity.viewModel::openProfile }
            val closeProfile = remember(activity.viewModel) { activity.viewModel::closeProfile }
            val toggleServers = remember(activity.viewModel) { activity.viewModel::toggleServers }
            val dismissUpdate = remember(activity.viewModel) { activity.viewModel::dismissUpdate }
            val goWelcome = remember(activity.viewModel) { activity.viewModel::goWelcome }
            val trial = remember(activity.viewModel) { activity.viewModel::trial }
            val referralShareText = remember(activity.viewModel) { activity.viewModel::referralShareText }
            val markReferralCopied = remember(activity.viewModel) { activity.viewModel::markReferralCopied }

            // Arguments are positional, and many share the () -> Unit type, so reordering them
            // compiles but silently wires a button to the wrong action; keep this order matching
            // CleverRoot's parameters.
            CleverRoot(
                state,
                checkTelegram,
                openTelegram,
                openLoginLink,
                checkLogin,
                togglePower,
                stopVpn,
                logout,
                supportClick,
                purchaseTariff,
                refreshTariffs,
                downloadUpdate,
                installDownloadedUpdate,
                selectServer,
                refreshServers,
                completeOnboarding,
                toggleAutorenew,
                checkUpdate,
                keepAliveSettings,
                refreshProfile,
                requestNotifications,
                openTelegramRegister,
                register,
                pair,
                onChange,
                openPaywall,
                closePaywall,
                openProfile,
                closeProfile,
                toggleServers,
                dismissUpdate,
                goWelcome,
                trial,
                referralShareText,
                markReferralCopied,
            )
        }
    }
}

private fun openTelegramLink(activity: MainActivity, state: UiState) {
    // A blank or whitespace-only URL becomes null and returns early, so nothing is opened; for
    // example, a telegramUrl of "  " does nothing.
    val telegramUrl = state.telegramUrl.ifBlank { null } ?: return
    activity.openUrl(telegramUrl)
}

private fun openSupport(activity: MainActivity, state: UiState) {
    // Unlike the Telegram link, a blank support URL falls back to a fixed default address, so the
    // support action always opens something.
    val url = state.supportUrl.ifBlank { "https://t.me/example_helpdesk" }
    activity.openUrl(url)
}
