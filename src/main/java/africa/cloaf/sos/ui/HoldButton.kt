package africa.cloaf.sos.ui

import africa.cloaf.sos.domain.HoldStateMachine
import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics

/**
 * A press-and-hold trigger: the wrapped [content] is driven by the pure
 * [HoldStateMachine], receiving the current hold progress and whether the
 * surface is being held.
 *
 * Screen readers can't press-and-hold, so the surface also exposes a long-click
 * action that fires [onFire] immediately.
 */
@Composable
fun HoldDetector(
    description: String,
    onFire: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.(progress: Float, isHolding: Boolean) -> Unit,
) {
    val machine = remember { HoldStateMachine() }
    val haptics = LocalHapticFeedback.current

    // rememberUpdatedState keeps the latest fire lambda visible to the running
    // frame loop and the long-press action without restarting them.
    val fireAction = remember(onFire, haptics) {
        {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            onFire()
        }
    }
    val fire by rememberUpdatedState(fireAction)

    var isHolding by remember { mutableStateOf(false) }
    var progress by remember { mutableFloatStateOf(0f) }

    // Frame loop: tick the machine off the monotonic clock while held.
    // Cancelled automatically when the press is released.
    LaunchedEffect(isHolding) {
        if (!isHolding) return@LaunchedEffect
        // Waits one frame before the first tick, so the machine is only ever sampled at frame
        // pace, never in the same instant the hold starts.
        withFrameNanos { }
        while (true) {
            // Must be the same clock the press and release use; mixing clocks would corrupt the
            // held duration.
            val nowMs = SystemClock.elapsedRealtime()
            if (machine.update(nowMs)) {
                fire()
            }
            progress = machine.progress(nowMs)
            withFrameNanos { }
        }
    }

    Box(
        modifier = modifier
            .semantics {
                role = Role.Button
                // The spoken duration is fixed text, not read from the machine.
                contentDescription = "$description. Hold for 2 seconds."
                // TalkBack/Voice Access: a long-click action stands in for the
                // inaccessible press-and-hold.
                onLongClick(label = description) {
                    fire()
                    // Returning true reports the action as handled.
                    true
                }
            }
            .pointerInput(Unit) {
                awaitEachGesture {
                    awaitFirstDown()
                    // The press is recorded before isHolding flips, so the frame loop never ticks
                    // a machine that has no press.
                    machine.press(SystemClock.elapsedRealtime())
                    isHolding = true
                    // An up and a cancellation are both treated as a release.
                    waitForUpOrCancellation()
                    val releasedAt = SystemClock.elapsedRealtime()
                    machine.release(releasedAt)
                    isHolding = false
                    // The frame loop is cancelled once isHolding is false, so the final progress
                    // is taken here or it would stay stale.
                    progress = machine.progress(releasedAt)
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        content(progress, isHolding)
    }
}
