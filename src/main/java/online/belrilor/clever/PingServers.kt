/*
 * Pings every distinct target of a server list at once, and sets each server's pingMs in state to
 * its fastest response.
 */
package online.belrilor.clever

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update
import online.belrilor.clever.api.ServerDto
import online.belrilor.clever.vpn.PingTarget
import online.belrilor.clever.vpn.measurePing

/**
 * Пингует все цели параллельно.
 * Пинг каждого сервера — минимум по его целям, -1 — ни одна цель не ответила.
 */
private suspend fun pingAll(
    targets: List<PingTarget>,
): Map<PingTarget, Int?> = coroutineScope {
    // Each target gets its own async, and coroutineScope returns only after every result is in.
    targets.associateWith { async { measurePing(it.host, it.port) } }.mapValues { (_, d) -> d.await() }
}

internal suspend fun pingServers(model: CleverViewModel, servers: List<ServerDto>) {
    val results = pingAll(servers.flatMap { it.pingTargets() }.distinct())
    // Updates the servers currently in state, not the passed list. A server with no measured
    // targets gets -1; for example, results 80 and null give 80.
    model._state.update { s ->
        s.copy(servers = s.servers.map { sv ->
            sv.copy(pingMs = sv.pingTargets().mapNotNull { results[it] }.minOrNull() ?: -1)
        })
    }
}
