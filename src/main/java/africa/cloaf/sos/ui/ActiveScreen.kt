/*
 * Shows the running alert from one AlertState snapshot: a headline, a ring with the elapsed time,
 * a status line, the user's coordinates, any warnings, and a stop button that calls onStop. A
 * local clock value is updated once a second while live sharing runs. It drives both the elapsed
 * counter and the staleness note on the location line. Once liveSharingStoppedAtMillis is set,
 * elapsed time is measured up to that moment instead. All texts and colors are worked out before
 * the Column is built, so the layout only places ready values.
 */
package africa.cloaf.sos.ui

import africa.cloaf.sos.domain.AlertKind
import africa.cloaf.sos.domain.AlertMessageBuilder
import africa.cloaf.sos.service.AlertState
import africa.cloaf.sos.service.LocationIssue
import africa.cloaf.sos.service.SendStatus
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// --- Time formatting. ---
private fun clock(millis: Long): String =
    SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(millis))

/**
 * Negative durations are clamped to zero, and hours never wrap: 3,725,000 ms becomes 3725 s, which
 * prints as "01:02:05". A span of 100 hours prints as "100:00:00", because %02d only sets a
 * minimum width.
 */
private fun elapsed(ms: Long): String {
    val s = (ms / 1000).coerceAtLeast(0)
    return "%02d:%02d:%02d".format(Locale.US, s / 3600, (s % 3600) / 60, s % 60)
}

@Composable
fun ActiveScreen(state: AlertState, onStop: () -> Unit) {
    val reducedMotion = rememberReducedMotion()
    // Holding now in Compose state means each write recomposes the screen, so the counter and the
    // stale note refresh together.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    val stoppedAt = state.liveSharingStoppedAtMillis

    // Tick the clock once a second so the elapsed counter and any "stale"
    // marker advance. Frozen once live sharing has stopped.
    LaunchedEffect(stoppedAt) {
        // A change in stoppedAt cancels this effect and starts it again. With a non-null value the
        // loop condition fails at once, so now stops moving.
        while (state.liveSharingStoppedAtMillis == null) {
            now = System.currentTimeMillis()
            delay(1000)
        }
    }

    // ---- Status line. ----
    // Once live sharing has stopped, a starting or sending status is shown
    // as not confirmed sent.
    val statusText = when (state.status) {
        SendStatus.IDLE -> if (stoppedAt != null) "Alert not confirmed sent" else "Starting…"
        SendStatus.SENDING -> if (stoppedAt != null) "Alert not confirmed sent" else "Sending…"
        // A SENT status with no timestamp falls back to plain "Sent".
        SendStatus.SENT ->
            state.lastSentAtMillis?.let { "Sent at ${clock(it)}" } ?: "Sent"
        // Only a failed SAFE alert asks the user to retry. Other kinds just report the error,
        // using a fallback phrase when lastError is null.
        SendStatus.FAILED -> {
            val error = state.lastError ?: "no reason was reported"
            if (state.lastKind == AlertKind.SAFE) {
                "Couldn't send 'marked safe' — $error. Tap again to retry."
            } else {
                "Failed — $error"
            }
        }
    }

    // ---- Persistent stopped-sharing warning. ----
    // Shown only once live sharing has actually stopped.
    val stoppedWarning = stoppedAt?.let { at ->
        "Live sharing stopped at ${clock(at)} because Android ended the " +
            "background service. Your alert was not updated after that. " +
            "Tap the button below to tell your contacts you are safe."
    }

    // A FAILED state gets the danger color rather than the normal text color.
    val statusColor = if (state.status == SendStatus.FAILED) HaloDanger else HaloText

    // ---- Emphasized location line (the user's own position). ----
    val fix = state.lastFix
    val fixText = when {
        // With no fix, only NO_PERMISSION says nothing is shared. SERVICES_OFF and no issue at all
        // both show the waiting text.
        fix == null -> when (state.locationIssue) {
            LocationIssue.NO_PERMISSION -> "No location is being shared."
            else -> "Waiting for a location fix…"
        }
        else -> {
            // Accuracy is rounded to whole metres, so 12.6 reads as "about 13 m". Below, Locale.US
            // keeps the dot separator in the five-decimal coordinates on every device locale.
            val acc = fix.accuracyM?.let { " (accurate to about %.0f m)".format(Locale.US, it) } ?: ""
            // The current now is passed in, so the stale note advances with each tick. A null
            // result adds no note.
            val staleMin = AlertMessageBuilder.staleMinutes(fix, now)
            val stale = staleMin?.let { " — last known, $it min old" } ?: ""
            "%.5f, %.5f".format(Locale.US, fix.lat, fix.lng) + acc + stale
        }
    }
    // This notice is independent of whether a fix exists, so it can appear next to coordinates.
    val locationIssueText = when (state.locationIssue) {
        null -> null
        LocationIssue.NO_PERMISSION ->
            "Your location is not being shared because location permission " +
                "was not granted. Only your name and number were sent. Allow " +
                "location for this app in Android settings to share it in " +
                "future alerts."
        LocationIssue.SERVICES_OFF ->
            "Location is switched off on this phone, so your position can't " +
                "be shared. Switch location on in your quick settings."
    }

    // Centered spacing applies when the content fits. Scrolling keeps long warnings reachable on
    // small screens. safeDrawingPadding comes before the 24 dp margin, so system insets sit
    // outside it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null alert type falls back to the generic "Alert" headline.
        Text(
            text = state.type?.label ?: "Alert",
            color = HaloDanger,
            style = MaterialTheme.typography.headlineMedium,
        )

        // The ring pulses while an alert is in progress; it rests when idle,
        // failed, or once live sharing has stopped.
        val mode = when {
            // The ring pulses only for SENDING or SENT while sharing is still live.
            state.status == SendStatus.FAILED || stoppedAt != null || state.status == SendStatus.IDLE -> HaloMode.IDLE
            else -> HaloMode.PULSE
        }
        // Progress is fixed at 0 on this screen.
        HaloRing(
            mode = mode,
            progress = 0f,
            reducedMotion = reducedMotion,
            modifier = Modifier.size(240.dp),
        ) {
            // Elapsed time freezes at the moment live sharing stopped.
            val elapsed = state.startedAtMillis?.let {
                (stoppedAt ?: now) - it
            } ?: 0L
            // When startedAtMillis is null the counter shows 00:00:00.
            Text(text = elapsed(elapsed), fontSize = 30.sp, fontWeight = FontWeight.Medium)
        }

        Text(
            text = statusText,
            color = statusColor,
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
        )

        Text(
            text = fixText,
            color = HaloMuted,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
        )

        // The warning stays on screen for as long as stoppedAt is set, whatever the status is.
        if (stoppedWarning != null) {
            Text(
                text = stoppedWarning,
                color = HaloDanger,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
        }

        // Notice when location could not be shared with this alert, shown in
        // the danger color like the stopped-sharing warning above.
        if (locationIssueText != null) {
            Text(
                text = locationIssueText,
                color = HaloDanger,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
        }

        // The button only forwards the tap to onStop. Any state change comes back through a new
        // AlertState.
        Button(
            onClick = onStop,
            modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp),
            colors = ButtonDefaults.buttonColors(containerColor = HaloAccent, contentColor = HaloBg),
        ) { Text("I'm OK — stop") }
    }
}
