/*
 * Builds the home screen: a title row with a Settings link, then one press-and-hold ring for each
 * alert type, two to a row. Each ring's HoldDetector supplies a progress value and a holding flag,
 * which choose HaloRing's HOLD or IDLE mode. A completed hold passes that ring's type to
 * onTrigger. The reduced-motion flag is read once here and shared by every ring.
 */
package africa.cloaf.sos.ui

import africa.cloaf.sos.domain.AlertType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** The four alert types, each fired by a 2 s press-and-hold on its ring. */
@Composable
fun HomeScreen(onSettings: () -> Unit, onTrigger: (AlertType) -> Unit) {
    val reducedMotion = rememberReducedMotion()
    ScreenColumn(horizontalAlignment = Alignment.CenterHorizontally) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Hold to send an alert", style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = onSettings) { Text("Settings") }
        }
        // Pairs the entries in declaration order. Within each row, weight(1f) splits the width
        // equally and aspectRatio(1f) keeps every ring square.
        AlertType.entries.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                // The content description includes the type's label. Tests find each ring by this
                // text, so changing its wording breaks the hold helper that looks up "Send <label>
                // alert".
                row.forEach { type ->
                    HoldDetector(
                        description = "Send ${type.label} alert",
                        onFire = { onTrigger(type) },
                        modifier = Modifier.weight(1f).aspectRatio(1f),
                    ) { progress, isHolding ->
                        HaloRing(
                            mode = if (isHolding) HaloMode.HOLD else HaloMode.IDLE,
                            progress = progress,
                            reducedMotion = reducedMotion,
                            modifier = Modifier.fillMaxSize(),
                        ) {
                            Text(type.label, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
                        }
                    }
                }
            }
        }
    }
}
