/*
 * Decides from the manufacturer alone whether to show the battery hint, and opens the system
 * prompt that exempts this app from battery optimisation.
 */
package online.belrilor.clever.vpn

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/** Makers whose firmware is known to stop background apps, the VPN service included. */
private val AGGRESSIVE_MAKERS = setOf(
    "xiaomi", "redmi", "poco", "huawei", "honor", "oppo", "realme", "vivo", "oneplus", "meizu", "samsung", "asus",
)

/**
 * Lowercased first, so a manufacturer of "Xiaomi" matches the "xiaomi" entry.
 */
fun needsKeepAliveHint(): Boolean = Build.MANUFACTURER.lowercase() in AGGRESSIVE_MAKERS

/** Opens the app's own battery setting, where background limits are lifted. */
fun openKeepAliveSettings(activity: Activity) {
    activity.startActivity(
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${activity.packageName}")),
    )
}
