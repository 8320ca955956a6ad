/*
 * Persists two flags in a private preferences file: whether the VPN is wanted and whether
 * keep-alive is hidden. Both default to false.
 */
package online.belrilor.clever.vpn

import android.content.Context
import android.content.SharedPreferences

object VpnPrefs {
    private const val FILE = "clever_vpn"
    private const val WANTED = "vpn_wanted"
    private const val KEEP_ALIVE_HIDDEN = "keep_alive_hidden"

    /**
     * Uses the application context, so every caller reaches the same file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun wanted(context: Context): Boolean = prefs(context).getBoolean(WANTED, false)

    fun setWanted(context: Context, value: Boolean) {
        // apply saves asynchronously, so a read right after sees the new value but disk may lag.
        prefs(context).edit().putBoolean(WANTED, value).apply()
    }

    fun keepAliveHidden(context: Context): Boolean = prefs(context).getBoolean(KEEP_ALIVE_HIDDEN, false)
    /**
     * One-way: nothing here clears the flag once set.
     */
    fun hideKeepAlive(context: Context) {
        prefs(context).edit().putBoolean(KEEP_ALIVE_HIDDEN, true).apply()
    }
}
