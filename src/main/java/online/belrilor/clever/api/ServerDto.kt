package online.belrilor.clever.api

import online.belrilor.clever.vpn.PingTarget

data class ServerDto(
    val id: String,
    /** Display name. */
    val name: String,
    val title: String,
    val hint: String,
    val code: String,
    val flag: String,
    /** Display region. */
    val region: String,
    val protocol: String,
    /** VPN-server endpoint host. */
    val host: String,
    val port: Int,
    /** Optional entries from the ping pool. */
    val endpoints: List<PingEndpoint> = emptyList(),
    val pingMs: Int? = null,
) {
    /**
     * Targets to ping: the server's own pool entries with a host and a
     * positive port; if there are none, the server's own endpoint is used.
     */
    fun pingTargets(): List<PingTarget> {
        // Entries with a blank host or a port of zero or below are dropped.
        val fromPool = endpoints
            .map { PingTarget(it.host, it.port) }
            .filter { it.host.isNotBlank() && it.port > 0 }
        // One valid pool entry is enough to skip the server's own endpoint entirely.
        if (fromPool.isNotEmpty()) return fromPool
        // An empty result means the server has nothing to ping.
        return if (host.isNotBlank() && port > 0) listOf(PingTarget(host, port)) else emptyList()
    }
}
