package africa.cloaf.sos

import africa.cloaf.sos.data.ProfileStore
import africa.cloaf.sos.domain.Profile
import africa.cloaf.sos.net.ServerConfig
import africa.cloaf.sos.service.AlertRepository
import africa.cloaf.sos.service.AlertState
import africa.cloaf.sos.service.SosService
import android.location.Location
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.security.KeyStore
import java.time.Duration
import java.util.Properties
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import standin.StandIn

/** Android's part of running the app under Robolectric, and the stand-in servers of stubs/. */
object Host {
    val ANN = Profile("Ann Lee", "082 555 0100")
    var service: ServiceController<SosService>? = null
        private set
    private var startId = 0
    private var activity: ActivityScenario<MainActivity>? = null

    /** Starts the stand-in (its defaults match the -Pstand-in build) and trusts its certificate. */
    fun standIn(vararg settings: Pair<String, String>): StandIn =
        StandIn.start(Properties().apply { settings.forEach { setProperty(it.first, it.second) } })
            .also { trust(File(it.settings.getProperty("dir"), "trust.p12")) }

    fun trust(trustStore: File) {
        val store = KeyStore.getInstance("PKCS12")
        trustStore.inputStream().use { store.load(it, "changeit".toCharArray()) }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        HttpsURLConnection.setDefaultSSLSocketFactory(
            SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory,
        )
    }

    /** A new process: the singletons start empty, and no service of an earlier one is running. */
    fun newProcess() {
        activity?.close()
        activity = null
        service?.destroy()
        service = null
        AlertRepository.update { AlertState() }
        ServerConfig::class.java.getDeclaredField("store").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Starts the app in a new process, past setup and the permission step unless told otherwise,
     * on a phone that has been up a while (the 3 s start guard counts from boot).
     */
    fun launch(profile: Profile? = ANN, permissionStepDone: Boolean = true): ActivityScenario<MainActivity> {
        newProcess()
        val store = ProfileStore(RuntimeEnvironment.getApplication())
        profile?.let(store::save)
        if (permissionStepDone) store.setPermissionStepDone()
        advance(10_000)
        return ActivityScenario.launch(MainActivity::class.java).also { activity = it }
    }

    /**
     * Hands each intent the app started to SosService, as Android does: to the running instance,
     * or to a new one once the last has stopped itself (it is destroyed first).
     */
    fun deliverServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: return
            val running = service?.takeUnless { shadowOf(it.get()).isStoppedBySelf }
            if (running == null) service?.destroy()
            service = (running ?: Robolectric.buildService(SosService::class.java, intent).create())
                .withIntent(intent).startCommand(0, ++startId)
        }
    }

    /** A location fix stamped [later] ms from now on both of the phone's clocks. */
    fun fix(provider: String, lat: Double, lng: Double, accuracy: Float, later: Long = 0) = Location(provider).apply {
        latitude = lat
        longitude = lng
        this.accuracy = accuracy
        time = System.currentTimeMillis() + later
        elapsedRealtimeNanos = (SystemClock.elapsedRealtime() + later) * 1_000_000
    }

    /** Moves the phone's clock, running what falls due on the main thread. */
    fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Lets background work finish: waits up to 10 s for [done], keeping the main thread running. */
    fun waitFor(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            deliverServices()
            Thread.sleep(20)
        }
    }
}

/** Waits until [text] is on screen, handing on the services the app starts meanwhile. */
fun ComposeTestRule.showing(text: String, substring: Boolean = false) = waitUntil(10_000) {
    Host.deliverServices()
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
}

/** Presses the [label] alert's ring for [millis] of the phone's clock, then lets go. */
fun ComposeTestRule.hold(label: String, millis: Long = 2_100) {
    val ring = onNodeWithContentDescription("Send $label alert", substring = true)
    // While held, the hold's frame loop never lets Compose idle: frames are stepped by hand.
    mainClock.autoAdvance = false
    ring.performTouchInput { down(center) }
    Host.advance(millis)
    mainClock.advanceTimeBy(100)
    ring.performTouchInput { up() }
    mainClock.autoAdvance = true
}
