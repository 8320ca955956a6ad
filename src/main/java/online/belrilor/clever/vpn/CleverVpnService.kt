/*
 * Runs the VPN as a foreground VpnService that reacts to start, restart and stop intents. Each
 * connect first tears down any earlier core and tun, then asks the API for the selected server's
 * Xray config using the saved token and device id. It then opens a tun interface that carries all
 * IPv4 traffic and hands that interface's descriptor to XrayCore. Progress and failures go out
 * through VpnStatus. VpnPrefs records whether the user wants the VPN on, so a system restart of
 * the sticky service reconnects only in that case. job and tun are the shared state, and they are
 * cancelled or closed before being replaced.
 */
package online.belrilor.clever.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.core.content.ContextCompat
import java.net.InetAddress
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import online.belrilor.clever.MainActivity
import online.belrilor.clever.R
import online.belrilor.clever.api.ApiException
import online.belrilor.clever.api.CleverApi
import online.belrilor.clever.api.SessionStore
import xray.XrayCore

/** Fetches the Xray config of the selected server and runs the core on a tun interface. */
class CleverVpnService : VpnService() {
    /**
     * SupervisorJob keeps one failed or cancelled connect from cancelling the scope. The Main
     * dispatcher means writes to job and tun happen on the same thread as onStartCommand.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * The connect coroutine currently in flight, or the last one that ran; it is cancelled before
     * any new connect or stop.
     */
    private var job: Job? = null
    /**
     * The open tun descriptor, or null when no interface is up.
     */
    private var tun: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // When the system restarts the sticky service it passes a null intent, which falls through
        // to the else branch.
        when (intent?.action) {
            ACTION_STOP -> {
                stopTunnel()
                return START_NOT_STICKY
            }
            ACTION_START, ACTION_RESTART -> connect()
            // Started by the system: connect again only when the user left the VPN on.
            else -> if (VpnPrefs.wanted(this)) connect() else {
                stopSelf()
                return START_NOT_STICKY
            }
        }
        // START_STICKY lets the system restart the service after it is killed; that restart
        // arrives with a null intent.
        return START_STICKY
    }

    private fun connect() {
        // Cancelling the previous job and closing the tunnel first means a restart never leaves
        // two cores running or an old descriptor open.
        job?.cancel()
        closeTunnel()
        // The wish to be connected is recorded before the fetch, so it stays set even if this
        // attempt fails.
        VpnPrefs.setWanted(this, true)
        VpnStatus.connecting()
        // A service started through startForegroundService must enter the foreground promptly, so
        // this happens before any network work.
        startForeground(NOTIFICATION_ID, notification())
        job = scope.launch {
            val store = SessionStore(this@CleverVpnService)
            val token = store.token()
            // A missing or blank token ends the attempt as "no_session" without any network call.
            if (token.isNullOrBlank()) return@launch VpnStatus.failed("no_session")
            val config = try {
                CleverApi().xrayConfig(
                    token,
                    DeviceId.hwid(this@CleverVpnService),
                    "Android",
                    "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
                    store.serverId(),
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a connect that was superseded or stopped ends
                // quietly instead of reporting a failure.
                throw e
            } catch (e: Exception) {
                // An API error reports its server code, such as "invalid_credentials"; any other
                // exception reports its toString text.
                return@launch VpnStatus.failed((e as? ApiException)?.code ?: e.toString())
            }
            val fd = Builder()
                .setSession("Клевер VPN")
                .setMtu(1500)
                .addAddress(InetAddress.getByName("10.10.14.2"), 32)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .addDnsServer(InetAddress.getByName("1.1.1.1"))
                .establish() ?: return@launch VpnStatus.failed("vpn_interface")
            // The descriptor is stored before the core starts so that stopTunnel or a later
            // connect can close it.
            tun = fd
            try {
                // Only the raw int descriptor is passed to the core; tun still owns it and closes
                // it in closeTunnel.
                XrayCore.start(config, fd.fd)
            } catch (e: IllegalArgumentException) {
                closeTunnel()
                // The tunnel is closed first so a failed start leaves no interface up, and an
                // exception with no message is reported as an empty code.
                return@launch VpnStatus.failed(e.message.orEmpty())
            }
            VpnStatus.connected()
        }
    }

    /**
     * Stops the core before closing the descriptor it reads from; when tun is already null only
     * the core stop runs.
     */
    private fun closeTunnel() {
        XrayCore.stop()
        tun?.close()
        tun = null
    }

    /**
     * Clearing the wanted flag keeps a later sticky restart from reconnecting, and the
     * notification is removed before the service stops itself.
     */
    private fun stopTunnel() {
        job?.cancel()
        closeTunnel()
        VpnPrefs.setWanted(this, false)
        VpnStatus.idle()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Called when the system takes the VPN away, for example when another VPN app starts; it is
     * handled exactly like a user stop.
     */
    override fun onRevoke() = stopTunnel()

    override fun onDestroy() {
        // Cancelling the scope ends any connect still in flight before the tunnel is closed.
        scope.cancel()
        closeTunnel()
        super.onDestroy()
    }

    private fun notification(): Notification {
        // Creating a channel whose id already exists does not reset it, so this runs on every
        // connect.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(NotificationChannel(CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW))
        // FLAG_IMMUTABLE is set because newer Android versions reject PendingIntents that do not
        // state whether they are mutable.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("Клевер VPN")
            .setContentText("VPN включён")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val ACTION_START = "online.belrilor.clever.vpn.START"
        private const val ACTION_STOP = "online.belrilor.clever.vpn.STOP"
        private const val ACTION_RESTART = "online.belrilor.clever.vpn.RESTART"
        private const val CHANNEL = "vpn"
        private const val NOTIFICATION_ID = 1

        /**
         * Start and restart go through startForegroundService, which obliges connect to call
         * startForeground.
         */
        fun start(context: Context) = send(context, ACTION_START)

        /**
         * The stop path never calls startForeground, so it uses plain startService. If the service
         * is not running, this starts it only long enough to stop again.
         */
        fun stop(context: Context) {
            context.startService(Intent(context, CleverVpnService::class.java).setAction(ACTION_STOP))
        }

        /** Stops the running core and starts it again on the newly selected server's config. */
        fun restart(context: Context) = send(context, ACTION_RESTART)

        private fun send(context: Context, action: String) {
            ContextCompat.startForegroundService(context, Intent(context, CleverVpnService::class.java).setAction(action))
        }
    }
}
