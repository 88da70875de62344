/*
 * Shows the app name inside an idle halo while the launch config check runs, then hands on to the
 * next screen when that check returns. The effect alone drives the timing. The visible UI holds no
 * state and does not change while it waits.
 */
package africa.cloaf.sos.ui

import africa.cloaf.sos.R
import africa.cloaf.sos.net.ServerConfig
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Shown while the launch check of the signed server config runs; it waits at most
 * [ServerConfig.SPLASH_BUDGET_MS], then [onFinished] hands on to the next screen.
 */
@Composable
fun SplashScreen(onFinished: () -> Unit) {
    val finished by rememberUpdatedState(onFinished)
    // Keyed on Unit, so the check runs once each time the screen enters composition, not on
    // recomposition. If the screen leaves composition first, the coroutine is cancelled and
    // finished() is never called.
    LaunchedEffect(Unit) {
        ServerConfig.refreshOnLaunch()
        // Reached only when refreshOnLaunch returns normally. If it throws, the effect ends
        // without handing on.
        finished()
    }
    Box(Modifier.fillMaxSize().safeDrawingPadding(), contentAlignment = Alignment.Center) {
        // IDLE with progress 0 draws only the disc and the accent ring, so nothing animates on
        // this screen.
        HaloRing(
            mode = HaloMode.IDLE,
            progress = 0f,
            reducedMotion = rememberReducedMotion(),
            modifier = Modifier.size(200.dp),
        ) {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        }
    }
}
