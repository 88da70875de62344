/*
 * Draws the round button face used by the home and splash screens, and reads the system setting
 * that decides whether it may move. rememberReducedMotion reads the animator duration scale, and
 * callers pass its answer into HaloRing as reducedMotion. HaloRing first picks a pulse alpha. It
 * then paints the disc, the base ring and a mode-specific overlay behind its content, all in one
 * drawBehind pass.
 */
package africa.cloaf.sos.ui

import android.provider.Settings
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext

/**
 * True when the system's animator duration scale is 0 ("Remove animations"), so motion is
 * reduced.
 */
@Composable
fun rememberReducedMotion(): Boolean {
    val resolver = LocalContext.current.contentResolver
    // Keyed on the resolver, so the setting is read once and then reused. A change made while the
    // screen is shown is seen only when the resolver changes or the call re-enters composition.
    return remember(resolver) {
        // The default of 1f makes a missing setting count as normal motion. Only an exact 0 counts
        // as reduced, so a scale of 0.5 still animates.
        Settings.Global.getFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
    }
}

/**
 * A round button face: a filled disc with a ring around [content]. IDLE shows the resting ring,
 * HOLD fills the ring clockwise by [progress] (0..1), and PULSE breathes the ring, held still
 * when [reducedMotion] is on.
 */
@Composable
fun HaloRing(
    mode: HaloMode,
    progress: Float,
    reducedMotion: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // The infinite transition exists only in PULSE with motion allowed. In every other case this
    // branch is skipped and the alpha is fixed at 1. In PULSE, alpha runs from 0.35 to 1 over 900
    // ms and then back again.
    val pulse = if (mode == HaloMode.PULSE && !reducedMotion) {
        rememberInfiniteTransition(label = "halo").animateFloat(
            initialValue = 0.35f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
            label = "pulse",
        ).value
    } else {
        1f
    }
    Box(
        modifier = modifier.drawBehind {
            // The stroke is 6% of the shorter side. For example, a 200 dp square gives a 12 dp
            // stroke and a radius of (200 − 12) / 2 = 94. The stroke's outer edge then just meets
            // the bounds.
            val stroke = size.minDimension * 0.06f
            val radius = (size.minDimension - stroke) / 2
            drawCircle(HaloSurface, radius)
            // IDLE paints the base ring in the accent colour. HOLD and PULSE paint it in the line
            // colour, so the danger-coloured overlay stands out on top of it.
            drawCircle(if (mode == HaloMode.IDLE) HaloAccent else HaloLine, radius, style = Stroke(stroke))
            when (mode) {
                HaloMode.IDLE -> Unit
                // Starts at 12 o'clock (−90°) and sweeps clockwise, so progress 0.5 gives a 180°
                // half ring. Progress is not clamped here, so values outside 0..1 reach drawArc as
                // given.
                HaloMode.HOLD -> drawArc(
                    color = HaloDanger,
                    startAngle = -90f,
                    sweepAngle = 360f * progress,
                    useCenter = false,
                    topLeft = Offset(center.x - radius, center.y - radius),
                    size = Size(radius * 2, radius * 2),
                    style = Stroke(stroke, cap = StrokeCap.Round),
                )
                // Drawn over the base ring using the pulse alpha, which is a steady 1 when motion
                // is reduced.
                HaloMode.PULSE -> drawCircle(HaloDanger.copy(alpha = pulse), radius, style = Stroke(stroke))
            }
        },
        contentAlignment = Alignment.Center,
        content = content,
    )
}
