/*
 * Shows the profile form filled with the current profile above a Cancel button.
 */
package africa.cloaf.sos.ui

import africa.cloaf.sos.domain.Profile
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Edits the saved profile; [onCancel] leaves it as it was. */
@Composable
fun SettingsScreen(initial: Profile, onSave: (Profile) -> Unit, onCancel: () -> Unit) {
    ScreenColumn {
        Text("Settings", style = MaterialTheme.typography.headlineMedium)
        // The same ProfileForm that first-run setup uses, given the saved profile instead of null
        // and a Save label.
        ProfileForm(profile = initial, submitLabel = "Save", onSubmit = onSave)
        TextButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) { Text("Cancel") }
    }
}
