/*
 * Shows an app-update offer as a card and walks it through download, permission and installer
 * hand-off. UpdateDialog keeps the current UpdateState and the last download Job in remembered
 * state, and passes both to download and install. The flow is: download launches a coroutine, and
 * on success install either reports a missing file, sends the user to the unknown-sources
 * settings, or opens the system package installer. Each path ends by writing a new UpdateState,
 * which recomposes the card into the matching text and buttons.
 */
package africa.cloaf.sos.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider

import africa.cloaf.sos.net.UpdateOffer
import africa.cloaf.sos.net.describeDownloadFailure
import africa.cloaf.sos.net.downloadUpdate

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

/**
 * Log tag shared by every warning written from the download and install paths.
 */
private const val TAG = "UpdateCard"

@Composable
fun UpdateDialog(
    offer: UpdateOffer,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Held with remember, so the state survives recomposition but starts again at Offered if the
    // composable leaves composition.
    val state = remember { mutableStateOf<UpdateState>(UpdateState.Offered) }
    // Holds the most recent download coroutine so Cancel can stop it and a later download can wait
    // for it to finish.
    val jobState = remember { mutableStateOf<Job?>(null) }

    Column(
        modifier = modifier
            .safeDrawingPadding()
            .padding(12.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(HaloSurface)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Update available", style = MaterialTheme.typography.titleLarge)

        // Binding the state to a local lets the Failed and NeedsPermission branches read their
        // properties through a smart cast.
        when (val current = state.value) {
            UpdateState.Offered -> {
                Text(
                    "Version ${offer.versionName} is ready. SOS keeps working while you decide.",
                    color = HaloMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Buttons(
                    primary = "Install",
                    onPrimary = { download(scope, state, jobState, context, offer) },
                    secondary = "Not now",
                    onSecondary = onDismiss,
                )
            }

            UpdateState.Downloading -> {
                Text(
                    "Downloading version ${offer.versionName}…",
                    color = HaloMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = HaloAccent,
                    trackColor = HaloLine,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Cancel does not wait for the job to finish; the next download call cancels
                    // and joins that job before it starts a new one.
                    TextButton(
                        onClick = {
                            jobState.value?.cancel()
                            state.value = UpdateState.Offered
                        },
                    ) { Text("Cancel") }
                }
            }

            is UpdateState.Failed -> {
                Text(
                    current.cause,
                    color = HaloDanger,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Buttons(
                    primary = "Retry",
                    onPrimary = { download(scope, state, jobState, context, offer) },
                    secondary = "Close",
                    onSecondary = onDismiss,
                )
            }

            is UpdateState.NeedsPermission -> {
                Text(
                    "Android needs your permission before SOS can install its own update. " +
                        "Allow it on the screen that just opened, come back here, then tap Install.",
                    color = HaloMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Tapping Install here calls install directly with the file already downloaded, so
                // returning from settings does not trigger a second download.
                Buttons(
                    primary = "Install",
                    onPrimary = { install(context, offer, state, current.file) },
                    secondary = "Not now",
                    onSecondary = onDismiss,
                )
            }
        }
    }
}

/**
 * Puts the secondary action as a text button to the left of the filled primary button, with both
 * aligned to the end of the row.
 */
@Composable
private fun Buttons(
    primary: String,
    onPrimary: () -> Unit,
    secondary: String,
    onSecondary: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(onClick = onSecondary) { Text(secondary) }
        Button(onClick = onPrimary) { Text(primary) }
    }
}

private fun download(
    scope: CoroutineScope,
    state: MutableState<UpdateState>,
    jobState: MutableState<Job?>,
    context: Context,
    offer: UpdateOffer,
) {
    // Ignores repeat taps while a download is in progress, so one tap starts only one coroutine.
    if (state.value == UpdateState.Downloading) return
    state.value = UpdateState.Downloading
    // The previous job is read before jobState is overwritten; otherwise the new coroutine could
    // not reach it to cancel it.
    val previous = jobState.value
    // The coroutine runs in the composition's scope, so it is cancelled when the dialog leaves
    // composition.
    jobState.value = scope.launch {
        // Waiting here means a cancelled earlier download has fully stopped before the new one
        // runs.
        previous?.cancelAndJoin()
        downloadUpdate(context, offer)
            .onSuccess { file -> install(context, offer, state, file) }
            .onFailure { cause ->
                Log.w(TAG, "update download failed", cause)
                // The user sees describeDownloadFailure's text in the Failed branch, and the full
                // exception goes only to the log.
                state.value = UpdateState.Failed(describeDownloadFailure(cause))
            }
    }
}

private fun install(
    context: Context,
    offer: UpdateOffer,
    state: MutableState<UpdateState>,
    file: File,
) {
    // Every branch and both catch clauses produce the next state, so this single assignment always
    // leaves the dialog in a defined state.
    state.value = try {
        when {
            !file.exists() -> {
                Log.w(TAG, "update file missing: ${file.path}")
                UpdateState.Failed(
                    "The downloaded update is no longer on this phone. Tap Retry to download it again.",
                )
            }

            // If the file exists but install permission is missing, this opens settings and keeps
            // the file in NeedsPermission; a later Install tap re-enters here and continues once
            // permission is granted.
            !context.packageManager.canRequestPackageInstalls() -> {
                openUnknownSourcesSettings(context)
                UpdateState.NeedsPermission(file)
            }

            else -> {
                openInstaller(context, file)
                // After the installer opens, the card returns to the offer, so it shows Install
                // again if the user backs out of the installer.
                UpdateState.Offered
            }
        }
    } catch (cause: ActivityNotFoundException) {
        Log.w(TAG, "no activity to install the update", cause)
        // startActivity throws this when no activity on the device handles the settings or
        // installer intent.
        UpdateState.Failed(
            "This phone has no app that can install updates. " +
                "Close this and install version ${offer.versionName} from the download link instead.",
        )
    } catch (cause: IllegalArgumentException) {
        // FileProvider.getUriForFile throws this when the file lies outside the paths the provider
        // is configured to share.
        Log.w(TAG, "update file could not be shared with the installer", cause)
        UpdateState.Failed(
            "The update could not be handed to the Android installer. Tap Retry.",
        )
    }
}

private fun openUnknownSourcesSettings(context: Context) {
    // The package URI opens this app's own entry in the install-sources settings. NEW_TASK is
    // needed because the context may not be an Activity.
    context.startActivity(
        Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}

private fun openInstaller(context: Context, file: File) {
    // The authority is the package name plus ".updates" and must match a FileProvider registered
    // under that authority. The content URI and the read-grant flag let the installer read the
    // file without direct file access.
    val uri: Uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
    context.startActivity(
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
    )
}
