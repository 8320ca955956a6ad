/*
 * Host and port pair that measureBestPing filters, deduplicates and dials.
 */
package online.belrilor.clever.vpn

data class PingTarget(val host: String, val port: Int)
