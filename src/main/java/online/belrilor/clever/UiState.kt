package online.belrilor.clever

import online.belrilor.clever.api.AppUpdate
import online.belrilor.clever.api.ServerDto
import online.belrilor.clever.api.TariffDto
import online.belrilor.clever.vpn.VpnStatus

/**
 * Immutable snapshot of everything the UI shows.
 */
data class UiState(
    val screen: Screen = Screen.Welcome,
    val name: String = "",
    val login: String = "",
    val password: String = "",
    val pairCode: String = "",
    val telegramId: Long = 0L,
    val token: String? = null,
    val busy: Boolean = false,
    val error: String = "",
    val trialAvailable: Boolean = false,
    val subscriptionActive: Boolean = false,
    val expiresAt: String = "",
    val tariffTitle: String = "",
    val isTrial: Boolean = false,
    val deviceLimit: Int = 1,
    val userId: Long = 0L,
    val trafficUsed: Long = 0L,
    val trafficLimit: Long = 0L,
    val supportUrl: String = "",
    val autorenew: Boolean = false,
    val tariffs: List<TariffDto> = emptyList(),
    val extraDevice: TariffDto? = null,
    val maxDevices: Int = 10,
    val vpnPhase: VpnStatus.Phase = VpnStatus.Phase.Idle,
    val telegramUrl: String = "",
    val showPaywall: Boolean = false,
    val showProfile: Boolean = false,
    val payHint: String = "",
    /** True when the app was built with a Google client id. */
    val googleEnabled: Boolean = BuildConfig.GOOGLE_WEB_CLIENT_ID.isNotBlank(),
    val update: AppUpdate? = null,
    val updateProgress: Float? = null,
    val servers: List<ServerDto> = emptyList(),
    val selectedServerId: String = "",
    val serversOpen: Boolean = false,
    val showKeepAlive: Boolean = false,
    val referralLink: String = "",
    val referralInvited: Int = 0,
    val referralPaid: Int = 0,
    val referralBalance: Int = 0,
    val referralPercent: Int = 50,
    val referralMinWithdraw: Int = 1000,
    val referralCopied: Boolean = false,
)
