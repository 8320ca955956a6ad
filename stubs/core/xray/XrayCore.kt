// Stand-in for the Xray tunnel core, a native engine that no registry serves. It reads the config
// JSON the way the core starts from it, refuses one it could not run, and holds the tun descriptor
// while "running"; it moves no traffic.
package xray

import org.json.JSONException
import org.json.JSONObject

object XrayCore {
    /** The config and tun descriptor the core runs on; null while stopped. */
    @Volatile
    var running: Pair<String, Int>? = null
        private set

    /** Throws IllegalArgumentException("config error: …") for a config the core cannot run. */
    fun start(configJson: String, tunFd: Int) {
        val config = try {
            JSONObject(configJson)
        } catch (e: JSONException) {
            throw IllegalArgumentException("config error: ${e.message}")
        }
        // Checks only JSON syntax and non-empty outbounds; the real Xray core also rejects invalid
        // protocol settings.
        val outbounds = config.optJSONArray("outbounds")
        if (outbounds == null || outbounds.length() == 0) {
            throw IllegalArgumentException("config error: no outbounds")
        }
        running = configJson to tunFd
    }

    fun stop() {
        running = null
    }
}
