/*
 * Runs the location permission step: it explains why location is sent, asks Android for it, and
 * finishes on an answer or when the person declines. hasPreciseLocation lets other code check
 * whether fine location is held. The screen never sees the permission result itself. It only
 * notices that requestToken has changed, so the request goes out through the activity and the
 * outcome comes back through it.
 */
package africa.cloaf.sos.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * The request code sent with the permission request; the activity's result callback receives the
 * same number back.
 */
private const val LOCATION_REQUEST = 1

/** Whether precise (fine) location is granted; approximate alone does not count. */
fun hasPreciseLocation(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

/**
 * Asks for precise location, with approximate as Android requires beside it. A change of
 * [requestToken] means the activity received the answer, granted or not, and the step is done;
 * "Not now" steps past it.
 */
@Composable
fun PermissionScreen(requestToken: Int, onDone: () -> Unit) {
    val context = LocalContext.current
    // Lets the effect call the latest onDone even though the effect restarts only when
    // requestToken changes.
    val done by rememberUpdatedState(onDone)
    // The token seen on first composition. The effect's first run sees it unchanged and does
    // nothing, so only a later change counts as an answer. For example, starting at 0, the
    // activity bumps it to 1, the effect relaunches and calls onDone.
    val tokenAtStart = remember { requestToken }
    LaunchedEffect(requestToken) {
        if (requestToken != tokenAtStart) done()
    }
    ScreenColumn {
        Text("Share your location in an alert", style = MaterialTheme.typography.headlineMedium)
        Text(
            "SOS sends your precise location with every alert, and keeps it up to date until you " +
                "are safe. Without it, helpers only get your name and number.",
            color = HaloMuted,
            style = MaterialTheme.typography.bodyLarge,
        )
        // Requires LocalContext to be the Activity itself. The answer arrives in that activity's
        // callback, not here.
        Button(
            onClick = {
                ActivityCompat.requestPermissions(
                    context as Activity,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                    LOCATION_REQUEST,
                )
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
        ) { Text("Allow precise location") }
        // Declining ends the step at once without any request being made, so no token change is
        // needed.
        TextButton(onClick = onDone, modifier = Modifier.fillMaxWidth()) { Text("Not now") }
    }
}
