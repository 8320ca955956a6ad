package online.belrilor.clever.api

/** One entry of the ping pool. */
data class PingEndpoint(val host: String, val port: Int)
