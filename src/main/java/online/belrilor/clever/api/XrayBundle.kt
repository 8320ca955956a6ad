package online.belrilor.clever.api

/** Xray config together with the selected server id and the server list. */
data class XrayBundle(
    val serverId: String,
    val servers: List<ServerDto>,
    val config: String,
)
