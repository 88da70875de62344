/*
 * Gives each screen shown here the same frame. Callers fill its ColumnScope and may choose only
 * the horizontal alignment; the children are spaced 16 dp apart.
 */
package africa.cloaf.sos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A full screen that keeps clear of the system bars and scrolls on short screens. */
@Composable
fun ScreenColumn(
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Modifier order matters. The system-bar insets come off first, so scrolling happens inside
    // the safe area. The 24 dp padding comes after verticalScroll, so it belongs to the scrolled
    // content and scrolls with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = horizontalAlignment,
        content = content,
    )
}
