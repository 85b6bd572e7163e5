package video.pose.app.ui.album.player

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.media3.common.C
import androidx.media3.common.Player
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToLong

/** Step cadence used when a track reports no plausible frame rate. */
const val DEFAULT_STEP_FPS = 30f

/** Hold time before a press starts stepping beyond its first frame. */
const val STEP_HOLD_DELAY_MS = 250L

/** How long the hold readout stays after a release has settled. */
const val HOLD_READOUT_LINGER_MS = 700L

/**
 * How long a release waits for the host to stop seeking before it
 * settles anyway.
 */
const val HOLD_SETTLE_TIMEOUT_MS = 2_000L

/** Frames per second of the slow tier, up to [HOLD_FAST_AT_MS]. */
const val HOLD_SLOW_FPS = 8

/** Elapsed hold time at which the [HOLD_FAST_FPS] tier engages. */
const val HOLD_FAST_AT_MS = 1_000L

/** Frames per second of the fast tier, up to [HOLD_X2_AT_MS]. */
const val HOLD_FAST_FPS = 30

/** Multiple of the content fps in the first accelerated tier, entered at [HOLD_X2_AT_MS]. */
const val HOLD_X2 = 2.0

/** Multiple of the content fps in the second accelerated tier, entered at [HOLD_X4_AT_MS]. */
const val HOLD_X4 = 4.0

/** Elapsed hold time at which the ≈2× tier engages. */
const val HOLD_X2_AT_MS = 2_000L

/** Elapsed hold time at which the ≈4× tier engages. */
const val HOLD_X4_AT_MS = 3_500L

/** Steps in a seek move: a plausible cadence, else the 30 fps default. */
fun stepFps(trackFrameRate: Float?): Float =
    if (trackFrameRate != null && trackFrameRate.isFinite() &&
        trackFrameRate in 1f..480f
    ) {
        trackFrameRate
    } else {
        DEFAULT_STEP_FPS
    }

/** One logical frame period in ms at [fps]. */
fun stepFrameMs(fps: Float): Long =
    (1000.0 / stepFps(fps)).roundToLong().coerceAtLeast(1L)

/**
 * The frame rate of the first non-empty video track group, or null when
 * there is no player, no such group, or no positive frame rate.
 */
fun videoFrameRate(player: Player?): Float? {
    val tracks = player?.currentTracks ?: return null
    val video = tracks.groups.firstOrNull { it.type == C.TRACK_TYPE_VIDEO && it.length > 0 }
        ?: return null
    // Media3 reports an unknown frame rate as a negative value, so it is turned into null here.
    // Index 0 exists because the group is non-empty.
    return video.getTrackFormat(0).frameRate.takeIf { it > 0f }
}

/**
 * The position [frames] steps from [positionMs]: snapped to the frame
 * grid of [fps], advanced, then clamped between [startMs] and the last
 * grid frame before [endMs].
 */
fun stepTargetMs(
    positionMs: Long,
    frames: Int,
    fps: Float,
    startMs: Long,
    endMs: Long,
): Long {
    val base = stepFps(fps).toDouble()
    // Rounds to the nearest grid frame before stepping. At 30 fps, 500 ms is grid 15, and one
    // frame forward lands on 533.
    val grid = (positionMs * base / 1000.0).roundToLong()
    val target = (((grid + frames) * 1000.0) / base).roundToLong()
    // An empty or inverted window pins every target to startMs.
    val last = if (endMs <= startMs) {
        startMs
    } else {
        // Floor of (endMs - 1) keeps the clamp strictly before endMs: at 30 fps with endMs 1000,
        // 999 ms gives grid 29, so the last target is 967.
        val lastGrid = floor((endMs - 1) * base / 1000.0)
        ((lastGrid * 1000.0) / base).roundToLong().coerceAtLeast(startMs)
    }
    return target.coerceIn(startMs, last)
}

/**
 * Frames a hold has stepped after [heldMs]: one until
 * [STEP_HOLD_DELAY_MS], then [HOLD_SLOW_FPS] to [HOLD_FAST_AT_MS],
 * [HOLD_FAST_FPS] to [HOLD_X2_AT_MS], [HOLD_X2]× the content fps to
 * [HOLD_X4_AT_MS] and [HOLD_X4]× the content fps from there.
 */
fun holdFramesAt(heldMs: Long, fps: Float): Int {
    val base = stepFps(fps).toDouble()
    val h = heldMs.coerceAtLeast(0)
    if (h < STEP_HOLD_DELAY_MS) return 1
    if (h < HOLD_FAST_AT_MS) {
        // The + 2 makes 250 ms return 2, one past the tap's frame.
        return ((h - STEP_HOLD_DELAY_MS) * HOLD_SLOW_FPS / 1000).toInt() + 2
    }
    // Integer maths gives 2 + 750 * 8 / 1000 = 8, which equals the slow tier's value at 1000 ms,
    // so the count never jumps back.
    val atFast = 2 + (HOLD_FAST_AT_MS - STEP_HOLD_DELAY_MS) * HOLD_SLOW_FPS / 1000
    if (h < HOLD_X2_AT_MS) {
        return ((h - HOLD_FAST_AT_MS) * HOLD_FAST_FPS / 1000 + atFast).toInt()
    }
    // This is 38 at the switch. At 30 fps the 2× tier adds 1500 * 2 * 30 / 1000 = 90, so atX4 is
    // 128.
    val atX2 = atFast + (HOLD_X2_AT_MS - HOLD_FAST_AT_MS) * HOLD_FAST_FPS / 1000.0
    if (h < HOLD_X4_AT_MS) {
        return ((h - HOLD_X2_AT_MS) * HOLD_X2 * base / 1000 + atX2).toInt()
    }
    val atX4 = atX2 + (HOLD_X4_AT_MS - HOLD_X2_AT_MS) * HOLD_X2 * base / 1000.0
    return ((h - HOLD_X4_AT_MS) * HOLD_X4 * base / 1000.0 + atX4).toInt()
}

/**
 * The number of logical frames between two positions at [fps].
 */
fun framesBetween(
    fromMs: Long,
    toMs: Long,
    fps: Float,
): Int = (abs(toMs - fromMs).toDouble() * stepFps(fps) / 1000.0).roundToLong().toInt()

/**
 * The hold-step readout: signed frame count ("+12 f"), null for fewer
 * than two frames.
 */
fun holdReadout(direction: Int, frames: Int): String? {
    if (frames < 2) return null
    // Uses the Unicode minus sign, not a hyphen.
    return (if (direction < 0) "−" else "+") + frames + " f"
}

/**
 * Builds a [StepHoldHost] whose display position is the shown frame's
 * timestamp, falling back to [position] when no frame is shown.
 */
fun <F> playerStepHost(
    position: () -> Long,
    frame: () -> F?,
    frameMs: (F) -> Long,
    seeking: () -> Boolean,
    fps: () -> Float,
    window: () -> LongRange,
    seekTo: (Long) -> Unit,
): StepHoldHost = StepHoldHost(
    position,
    fps,
    window,
    seeking,
    seekTo,
    { frame()?.let(frameMs) ?: position() },
)

/**
 * Hold-to-step for one direction: a press steps one frame, holding keeps
 * stepping on frame callbacks (through a [HoldSession] when a [host] is
 * present, else by the [holdFramesAt] ladder) and reports progress via
 * [onHold]. [token] is shared between directions; only the gesture that
 * currently owns it may report.
 */
@Composable
fun Modifier.stepHold(
    direction: Int,
    enabled: Boolean,
    host: StepHoldHost?,
    token: StepHoldToken,
    onStep: (Int) -> Unit,
    onHold: (Int) -> Unit,
): Modifier {
    // The long-lived pointer coroutine reads the latest callbacks and host without restarting.
    val currentOnStep by rememberUpdatedState(onStep)
    val currentOnHold by rememberUpdatedState(onHold)
    val currentHost by rememberUpdatedState(host)
    val keyboardFocused = LocalWindowInfo.current.isWindowFocused
    // Owner of this modifier's latest gesture, checked on disposal.
    val last = remember { arrayOfNulls<Any>(1) }

    // The keys match the pointerInput keys plus token. When the gesture block restarts, ownership
    // held by its last press is dropped and the readout is reset.
    DisposableEffect(enabled, direction, keyboardFocused, token) {
        onDispose {
            // Clear only if no later gesture has taken the token.
            if (last[0] != null && token.owner === last[0]) {
                token.owner = null
                currentOnHold(0)
            }
        }
    }

    return pointerInput(enabled, direction, keyboardFocused) {
        if (!enabled) return@pointerInput
        coroutineScope {
            val gestures = this
            var settling: Job? = null

            awaitEachGesture {
                // Accepts a press even if another handler consumed it first.
                val down = awaitFirstDown(requireUnconsumed = false)
                down.consume()

                // Each press takes the shared token with a fresh identity.
                val mine = Any()
                // The token is taken before the old settle is cancelled. The cancelled job's final
                // report(0) then fails the ownership check and cannot clear this press's readout.
                token.owner = mine
                last[0] = mine
                settling?.cancel()

                // Reports only while this press still owns the token.
                fun report(n: Int) {
                    if (token.owner === mine) currentOnHold(n)
                }

                report(0)
                val downMs = down.uptimeMillis

                val h = currentHost
                // The fps is read once per press, so later host fps changes do not affect this
                // hold.
                val fps = h?.fps?.invoke()?.let(::stepFps) ?: DEFAULT_STEP_FPS

                val session = h?.let {
                    HoldSession(it, direction, downMs) { n ->
                        report(n)
                    }
                }
                // Tap = one frame; the loop picks up from there.
                currentOnStep(direction)

                val repeatJob = launch {
                    // Starts at 1 because the tap below already stepped one frame, which matches
                    // holdFramesAt before the delay.
                    var issued = 1
                    var now = withFrameMillis { it }
                    while (true) {
                        if (session != null) {
                            session.frame(now)
                        } else {
                            // Without a host, step by the time-based ladder.
                            val due = holdFramesAt(now - downMs, fps)
                            if (due > issued) {
                                currentOnStep(direction * (due - issued))
                                issued = due
                                report(issued)
                            }
                        }
                        now = withFrameMillis { it }
                    }
                }

                try {
                    // Track the press until it lifts, is consumed elsewhere
                    // or leaves the bounds.
                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Main)
                        // A missing change means the pointer is gone, so the hold ends.
                        val change = event.changes.firstOrNull {
                            it.id == down.id
                        } ?: break

                        if (!change.pressed) break

                        if (change.isConsumed) break

                        val position = change.position
                        if (
                            position.x < 0f || position.y < 0f ||
                            position.x > size.width || position.y > size.height
                        ) {
                            break
                        }

                        // Consumed so that other handlers do not act on the held pointer.
                        change.consume()
                    }
                } finally {
                    repeatJob.cancel()
                    session?.release()
                    // When the gesture scope is cancelled, a launch would never run its body. The
                    // else branch therefore clears the readout directly.
                    if (session != null && h != null && gestures.isActive) {
                        // Wait for a pending seek to finish (bounded), settle,
                        // then keep the readout briefly before clearing it.
                        settling = launch {
                            try {
                                awaitSeekSettled(h)
                                // Settling happens whether the seek finished or the timeout
                                // expired.
                                session.settle()
                                delay(HOLD_READOUT_LINGER_MS)
                            } finally {
                                report(0)
                            }
                        }
                    } else {
                        report(0)
                    }
                }
            }
        }
    }
}

/** Waits (bounded) for [h]'s pending seek to finish; outside the restricted gesture scope. */
private suspend fun awaitSeekSettled(h: StepHoldHost) {
    if (h.busy()) {
        withTimeoutOrNull(HOLD_SETTLE_TIMEOUT_MS) {
            // snapshotFlow only sees changes to busy() if it reads
            // snapshot state. Otherwise the wait ends only at the
            // timeout.
            snapshotFlow { h.busy() }.first { !it }
        }
    }
}
