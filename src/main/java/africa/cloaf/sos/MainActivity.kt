/*
 * Hosts the app's single activity: before any UI is built it sets up edge-to-edge bars,
 * initialises ServerConfig and lets SosService resume an alert, then hands control to the App
 * composable. App checks its state in a fixed order and shows the first screen that applies:
 * splash, active alert, profile setup, permission step, settings, and finally home with an
 * optional update dialog. The activity counts permission-request results and passes that count to
 * App, which hands it to PermissionScreen. Alerts start through one shared launch lambda that
 * debounces presses and rechecks the stored profile.
 */
package africa.cloaf.sos

import africa.cloaf.sos.data.ProfileStore
import africa.cloaf.sos.domain.AlertType
import africa.cloaf.sos.net.ServerConfig
import africa.cloaf.sos.service.AlertRepository
import africa.cloaf.sos.service.SosService
import africa.cloaf.sos.ui.ActiveScreen
import africa.cloaf.sos.ui.HaloTheme
import africa.cloaf.sos.ui.HomeScreen
import africa.cloaf.sos.ui.PermissionScreen
import africa.cloaf.sos.ui.SettingsScreen
import africa.cloaf.sos.ui.SetupScreen
import africa.cloaf.sos.ui.SplashScreen
import africa.cloaf.sos.ui.UpdateDialog
import africa.cloaf.sos.ui.hasPreciseLocation
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

/**
 * Minimum gap between two alert starts, measured on elapsedRealtime: a press 2500 ms after the
 * last start is ignored, one at 3000 ms goes through.
 */
private const val START_GUARD_MS = 3000L

class MainActivity : ComponentActivity() {
    /** Counts the answers to the location request; PermissionScreen moves on when it changes. */
    private var permissionResults by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(SystemBarStyle.dark(Color.TRANSPARENT), SystemBarStyle.dark(Color.TRANSPARENT))
        // Runs before setContent, so it comes before any ServerConfig.updateOffer call made while
        // composing App.
        ServerConfig.init(this)
        // An alert remembered from a process that died comes back before the first frame.
        SosService.resumeIfActive(this)
        setContent { HaloTheme { App(permissionResults) } }
    }

    @Deprecated("Deprecated in ComponentActivity")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Counts every result, granted or not; changing this state recomposes App with a new value
        // for PermissionScreen.
        permissionResults++
    }
}

@Composable
private fun App(permissionRequest: Int) {
    val context = LocalContext.current
    val store = remember { ProfileStore(context.applicationContext) }
    var profile by remember { mutableStateOf(store.load()) }
    // Saved across configuration changes; the step counts as done if precise location is already
    // granted or the store remembers it was finished.
    var permissionDone by rememberSaveable {
        mutableStateOf(hasPreciseLocation(context) || store.isPermissionStepDone())
    }
    var splashDone by rememberSaveable { mutableStateOf(false) }
    var showSettings by rememberSaveable { mutableStateOf(false) }
    // Plain remember (not saved): "Later" in the update dialog only hides it
    // while this composition is alive.
    var offerDismissed by remember { mutableStateOf(false) }
    val alert by AlertRepository.state.collectAsState()
    // Held in a plain remember and starting at 0, so the first press passes whenever at least 3000
    // ms have gone by since boot.
    val lastStartMillis = remember { mutableStateOf(0L) }

    val launch = { type: AlertType ->
        // Guard against repeated presses: skip while an alert is active or
        // within START_GUARD_MS of the last start.
        val now = SystemClock.elapsedRealtime()
        if (!AlertRepository.state.value.active && now - lastStartMillis.value >= START_GUARD_MS) {
            // Re-read the stored profile; if it is gone, go back to setup
            // instead of starting an alert.
            val current = store.load()
            if (current == null) {
                profile = null
            } else {
                // The timestamp moves only when a start is actually issued, so an ignored press
                // does not extend the guard window.
                lastStartMillis.value = now
                SosService.start(context, type)
            }
        }
    }

    when {
        // The first matching branch wins. An active alert skips the splash and outranks setup,
        // permission and settings, so a resumed alert is shown at once.
        !alert.active && !splashDone -> SplashScreen(onFinished = { splashDone = true })
        alert.active -> ActiveScreen(alert, onStop = { SosService.stopSafe(context) })
        profile == null -> SetupScreen(onComplete = {
            store.save(it)
            profile = it
        })
        !permissionDone -> PermissionScreen(
            requestToken = permissionRequest,
            onDone = { store.setPermissionStepDone(); permissionDone = true },
        )
        // The non-null assertion depends on the profile == null branch above, which catches a
        // missing profile first.
        showSettings -> SettingsScreen(
            initial = profile!!,
            onSave = {
                store.save(it)
                profile = it
                showSettings = false
            },
            onCancel = { showSettings = false },
        )
        else -> Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
            // The weighted Box takes the column's remaining height, and the update dialog, when
            // offered, is composed after it.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                HomeScreen(
                    onSettings = { showSettings = true },
                    onTrigger = launch,
                )
            }
            (if (offerDismissed) null else ServerConfig.updateOffer(context))
                ?.let { UpdateDialog(it, onDismiss = { offerDismissed = true }) }
        }
    }
}
