/*
 * Base class for the Robolectric UI tests. Before each test it starts a fresh Backend, points the
 * app at it through the clever.api_base system property, and resets the JVM-wide stores and
 * statics that would carry state from one test into the next. Tests launch MainActivity, find
 * Compose nodes by their semantics text and invoke their click or set-text actions directly,
 * advancing the main looper with idle between steps. Outgoing intents are read from the shadow
 * Application, and runServiceIntents plays the system's part by feeding them to one shared
 * CleverVpnService.
 */
package online.belrilor.clever

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.platform.app.InstrumentationRegistry
import backend.Backend
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import online.belrilor.clever.api.CleverApi
import online.belrilor.clever.api.SessionStore
import online.belrilor.clever.vpn.CleverVpnService
import online.belrilor.clever.vpn.VpnStatus
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import xray.XrayCore

/** Starts the backend stand-in, points the app at it and drives MainActivity from its screen. */
abstract class AppDriver {
    lateinit var backend: Backend
    lateinit var activity: MainActivity
    lateinit var controller: ActivityController<MainActivity>
    val app: Application get() = RuntimeEnvironment.getApplication()
    val store get() = SessionStore(app)
    /**
     * Read again on every access, so each check sees the view model's latest state.
     */
    val state get() = activity.viewModel.state.value

    /**
     * Open so a subclass can supply a differently configured Backend.
     */
    open fun makeBackend() = Backend()

    @Before
    fun startBackend() {
        backend = makeBackend().start()
        // Set before launch so the app reads this test's backend address.
        System.setProperty("clever.api_base", backend.base)
        // DataStore keeps one store per JVM: start each test signed out, with nothing chosen.
        runBlocking { store.clear(); store.clearReferral(); store.saveServer(""); store.saveServersOpen(false) }
        // Libraries keep the first test's Application in statics; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Emptying this cache makes FileProvider build its entries again, from this test's
        // Application.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        // The VPN status and core are reset so no test starts out connected.
        VpnStatus.idle()
        XrayCore.stop()
        // Animations off, as in a device's developer settings: else the orbit's endless animation
        // never lets Robolectric's idle() end.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // A phone that is tapped is in touch mode: focus does not jump to the first text field.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
    }

    @After
    fun stopBackend() {
        // Compose keeps one frame clock per thread for the whole JVM: let its pending frame run
        // before Robolectric clears the looper, or later tests never get a frame.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        // Gives the frame scheduled during teardown time to run before the backend stops.
        idle(500)
        backend.stop()
    }

    fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): MainActivity {
        // setup() takes the activity through create, start and resume, so it is visible at once.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        activity = controller.get()
        idle()
        return activity
    }

    /** A link handed to the running app (the browser returning, a shared link). */
    fun deliver(link: String) {
        // Delivered through onNewIntent to the running activity, as a link arriving at the app
        // would be.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        idle()
    }

    /** A signed-in user with a token saved, the way a sign-in leaves it; paid when [paid]. */
    fun signedIn(paid: Boolean = true): String = runBlocking {
        val api = CleverApi()
        // nanoTime makes each login unique, so several sign-ins in one test do not collide.
        val token = api.register("user${System.nanoTime()}", "secret1", "Аня", "Pixel").token!!
        if (paid) backend.markPaid(api.pay(token, "month", "sbp"))
        // The token is saved directly in the store, with no UI involved, as a finished sign-in
        // would leave it.
        store.save(token)
        token
    }

    fun idle(ms: Long = 200) {
        // Runs ms/50 steps of 50 ms each: idle(200) is four steps, and anything under 50 runs
        // none.
        repeat((ms / 50).toInt()) {
            // Compose's own apply loop starts once per JVM, on the first test's main looper.
            Snapshot.sendApplyNotifications()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // The real sleep gives background threads, such as network calls, time to post their
            // results.
            Thread.sleep(5)
        }
    }

    fun waitFor(what: String, seconds: Int = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        // Polls about every 100 ms of looper time. When time runs out, the failure message lists
        // every text on screen.
        while (System.currentTimeMillis() < end) {
            if (condition()) return
            idle(100)
        }
        fail("timed out waiting for $what; screen: ${texts()}")
    }

    private fun nodes(): List<SemanticsNode> {
        // Walks the window's view tree and collects every Compose root in it.
        fun roots(v: View): List<RootForTest> =
            (if (v is RootForTest) listOf(v) else emptyList()) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList())
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        // The unmerged tree keeps each Text as its own node, so matches are not merged into their
        // parent button.
        return roots(activity.window.decorView).flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun textOf(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" ")

    fun texts(): List<String> = nodes().map(::textOf).filter { it.isNotBlank() }

    fun shows(text: String) = texts().any { text in it }

    private fun find(text: String, action: SemanticsPropertyKey<*>): SemanticsNode? {
        val all = nodes()
        // An exact match wins over a substring, so "Докупить устройство" also finds the button
        // labelled with its price after it.
        var node = all.firstOrNull { textOf(it) == text } ?: all.firstOrNull { textOf(it).contains(text) }
        // Climbs from the text up to the nearest ancestor that has the action, since the text
        // usually sits inside the button.
        while (node != null && node.config.getOrNull(action) == null) node = node.parent
        return node
    }

    /** Clicks the control that holds [text], once it is there and enabled. */
    fun click(text: String) {
        // Waits until a clickable node is found and is not disabled.
        waitFor("\"$text\" to click") { find(text, SemanticsActions.OnClick)?.config?.contains(SemanticsProperties.Disabled) == false }
        // The node is looked up again because the tree may have been rebuilt while waiting.
        find(text, SemanticsActions.OnClick)!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types into the text field labelled [label]. */
    fun type(label: String, value: String) {
        // There is no wait here: the field must already be on screen, or the !! throws.
        find(label, SemanticsActions.SetText)!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** The URL the app last handed to the browser (or another app). */
    fun openedUrl(): String = started().data.toString()

    /** The browser's part: opening a link the app handed out. */
    fun open(url: String) = URL(url).readText()

    /** The system's part: runs the service intents the app sent. */
    fun runServiceIntents() {
        while (true) {
            // Drains the queued service intents in the order they were sent.
            val intent = shadowOf(app).nextStartedService ?: break
            // One service controller is reused across calls, so job and tun carry over as they
            // would on a device.
            val service = vpnService ?: Robolectric.buildService(CleverVpnService::class.java).create().also { vpnService = it }
            // Every intent is passed with startId 1.
            service.get().onStartCommand(intent, 0, 1)
            idle()
        }
    }

    private var vpnService: ServiceController<CleverVpnService>? = null

    /** The intent the app last started an activity with (browser, installer, settings). */
    fun started(): Intent {
        // Waits for an intent and then removes it from the queue, so the next call sees the next
        // activity started.
        waitFor("an activity started") { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }
}
