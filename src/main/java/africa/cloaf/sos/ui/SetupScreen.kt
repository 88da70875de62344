package africa.cloaf.sos.ui

import africa.cloaf.sos.domain.Profile
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** First run: the profile that every alert carries. */
@Composable
fun SetupScreen(onComplete: (Profile) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Welcome to SOS", style = MaterialTheme.typography.headlineMedium)
        Text(
            "Your name and number go with every alert, so the people who help you know who to call.",
            color = HaloMuted,
            style = MaterialTheme.typography.bodyLarge,
        )
        ProfileForm(profile = null, submitLabel = "Continue", onSubmit = onComplete)
    }
}
