/*
 * Shows the first-run welcome text above an empty profile form, whose submit hands the entered
 * profile to onComplete.
 */
package africa.cloaf.sos.ui

import africa.cloaf.sos.domain.Profile
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** First run: the profile that every alert carries. */
@Composable
fun SetupScreen(onComplete: (Profile) -> Unit) {
    ScreenColumn {
        Text("Welcome to SOS", style = MaterialTheme.typography.headlineMedium)
        Text(
            "Your name and number go with every alert, so the people who help you know who to call.",
            color = HaloMuted,
            style = MaterialTheme.typography.bodyLarge,
        )
        // A null profile starts the shared form empty; Settings passes the saved profile instead.
        ProfileForm(profile = null, submitLabel = "Continue", onSubmit = onComplete)
    }
}
