package online.belrilor.clever.vpn

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest

object DeviceId {
    // First 32 hex chars of the SHA-256 of ANDROID_ID, with a fixed fallback when it is unavailable.
    fun hwid(context: Context): String {
        val raw = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "clever-android"
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())
        // SHA-256 gives 64 hex chars; take(32) keeps the first 16 bytes. Fallback devices share
        // one id.
        return digest.joinToString("") { "%02x".format(it) }.take(32)
    }
}
