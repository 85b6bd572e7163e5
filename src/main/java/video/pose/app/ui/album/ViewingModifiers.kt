package video.pose.app.ui.album

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import video.pose.app.ui.theme.Pose

/**
 * Tactile engine for the step-scan buttons. A single tap steps one frame at once; a
 * press held for a moment turns into a scrub that reports the finger's measured speed
 * to [onScan], so a fast swipe scans fast and a hesitant one barely creeps.
 */
@Composable
fun Modifier.stepScan(
    description: String,
    enabled: Boolean,
    onStep: () -> Unit,
    onScan: (Long) -> Unit
): Modifier {
    val haptic = LocalHapticFeedback.current
    // The pointer handler outlives recompositions, so the latest callbacks are read through these
    // states.
    val onStepNow by rememberUpdatedState(onStep)
    val onScanNow by rememberUpdatedState(onScan)
    val stepScanSemantics = remember<SemanticsPropertyReceiver.() -> Unit>(description, enabled, onStepNow) {
        {
            contentDescription = description
            role = Role.Button
            // A disabled button exposes no click action to accessibility; onClick returns true to
            // report it handled.
            if (enabled) onClick { onStepNow(); true } else disabled()
        }
    }
    // When disabled, no gesture detector is installed, so presses do nothing; the handler is
    // rebuilt whenever its keys change.
    val stepScanPress = remember(haptic, enabled) {
        PointerInputEventHandler {
            if (enabled) {
                detectTapGestures(onPress = {
                    var scrubbing = false
                    var released = false
                    val holdStart = System.currentTimeMillis()
                    coroutineScope {
                        // The step fires once immediately, so a tap moves the frame with no
                        // perceptible lag, without consuming the press.
                        val press = async {
                            delay(1)
                            onStepNow()
                            awaitPointerEventScope {
                                var lastX = 0f
                                var lastTime = holdStart
                                while (!released) {
                                    // Until the hold turns into a scrub, plain motion may take
                                    // the gesture away.
                                    val ptr = if (scrubbing) awaitPointerEvent()
                                              else awaitPointerEvent(pass = PointerEventPass.Initial)
                                    if (!scrubbing) {
                                        // A change consumed in an earlier pass ends the loop
                                        // before any scrub starts.
                                        if (ptr.changes.any { it.isConsumed }) break
                                        // Hold time before the press becomes a scrub
                                        if (System.currentTimeMillis() - holdStart <
                                            300L
                                        ) continue
                                    }
                                    // Only the first pointer drives the scrub; other fingers are
                                    // ignored.
                                    val x = ptr.changes.first().position.x
                                    // The first event after the hold only arms the scrub (haptic
                                    // and baseline); it reports no scan.
                                    if (!scrubbing) {
                                        scrubbing = true
                                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                        lastX = x
                                        // The baseline comes from the event's uptimeMillis rather
                                        // than holdStart, which is wall-clock time, so the first
                                        // measured dt never mixes the two clocks.
                                        lastTime = ptr.changes.first().uptimeMillis
                                        continue
                                    }
                                    val eventTime = ptr.changes.first().uptimeMillis
                                    val dx = x - lastX
                                    val dt = eventTime - lastTime
                                    // Deltas under 4 ms give noisy speeds and gaps over 50 ms are
                                    // stale, so both are skipped. For example, dx = 6 px over dt =
                                    // 12 ms gives 6 × 1000 / 12 = 500, times 35, which is 17500; a
                                    // leftward drag gives a negative value.
                                    if (dx != 0f && dt in 4..50) {
                                        // Finger speed in px/ms, scaled into a scan amount.
                                        onScanNow(((dx * 1000L / dt) * 35L).toLong())
                                    }
                                    lastX = x
                                    lastTime = eventTime
                                }
                            }
                        }
                        // tryAwaitRelease returns true on a lift and false on a cancel; either way
                        // the press job is cancelled, so stepping or scanning stops with the
                        // finger.
                        released = try { tryAwaitRelease() } finally { press.cancel() }
                    }
                })
            }
        }
    }
    return this
        .semantics(mergeDescendants = false, properties = stepScanSemantics)
        .pointerInput(enabled, stepScanPress)
}

/**
 * The shared look of the viewing discs: a circle filled with [Pose.videoChip] and rimmed
 * with [Pose.videoChipEdge], or, when [selected], filled with [Pose.selected] and rimmed
 * more strongly with [Pose.primary].
 */
@Composable
fun Modifier.viewingDisc(selected: Boolean = false): Modifier = this
    .clip(CircleShape)
    .background(if (selected) Pose.selected else Pose.videoChip)
    .border(
        if (selected) 2.5.dp else 1.5.dp,
        if (selected) Pose.primary else Pose.videoChipEdge,
        CircleShape
    )
