/*
 * Holds one user's session as an immutable record of token, account, subscription, traffic, links
 * and referral figures.
 */
package online.belrilor.clever.api

/**
 * Only autorenew and the referral fields have defaults, so callers can omit them, while every
 * other value, even the nullable token, must be given.
 */
data class SessionDto(
    val token: String?,
    val userName: String,
    val login: String,
    val telegramId: Long,
    val trialAvailable: Boolean,
    val subscriptionActive: Boolean,
    val expiresAt: String,
    val tariffTitle: String,
    val isTrial: Boolean,
    val deviceLimit: Int,
    val userId: Long,
    val trafficUsed: Long,
    val trafficLimit: Long,
    val supportUrl: String,
    val subscriptionUrl: String,
    val autorenew: Boolean = false,
    
    // --- ДАННЫЕ РЕФЕРАЛОВ ---
    val referralLink: String = "",
    val referralInvited: Int = 0,
    val referralPaid: Int = 0,
    val referralBalance: Int = 0,
    val referralPercent: Int = 50,
    val referralMinWithdraw: Int = 1000
)
