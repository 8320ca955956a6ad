/*
 * Times plain TCP connects to estimate latency. measurePing tries the given port, then 443 with a
 * shorter timeout, and measureBestPing dedupes targets and keeps the fastest. Calls block, up to
 * four seconds per target.
 */
package online.belrilor.clever.vpn

import android.os.SystemClock
import java.net.InetSocketAddress
import java.net.Socket

// TCP connect time in milliseconds (at least 1), or null when the connection fails.
fun tcpPing(host: String, port: Int, timeoutMs: Int = 2500): Int? {
    if (host.isBlank() || port <= 0) return null
    val started = SystemClock.elapsedRealtime()
    return try {
        Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
        (SystemClock.elapsedRealtime() - started).toInt().coerceAtLeast(1)
    } catch (e: Exception) {
        null
    }
}

fun measurePing(host: String, port: Int): Int? {
    tcpPing(host, port)?.let { return it }
    // Skipped when the port is already 443, so one failing port is not dialled twice.
    if (port != 443) tcpPing(host, 443, timeoutMs = 1500)?.let { return it }
    return null
}

fun measureBestPing(targets: List<PingTarget>): Int? =
    targets
        .filter { it.host.isNotBlank() && it.port > 0 }
        .distinctBy { it.host to it.port }
        .mapNotNull { measurePing(it.host, it.port) }
        .minOrNull()
