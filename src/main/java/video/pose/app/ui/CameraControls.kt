package video.pose.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import java.util.Locale
import video.pose.app.ui.theme.Pose
import video.pose.core.protocol.CameraSettingsApplied
import video.pose.core.protocol.CameraSettingsPayload

/** Zoom step sizes: a short press nudges 0.1 below a 2× view and 0.5 at or
 *  above it; a long press steps 0.5. */
const val ZOOM_MINOR_NEAR = 0.1f
const val ZOOM_MINOR_BOUNDARY = 2f
const val ZOOM_JUMP = 0.5f

/** Press-and-hold jump auto-repeat: the first jump after [ZOOM_LONG_PRESS_MS],
 *  then every [ZOOM_JUMP_REPEAT_MS], [ZOOM_MAX_JUMPS] more times, so a
 *  forgotten hold cannot run away. */
const val ZOOM_LONG_PRESS_MS = 450L
const val ZOOM_JUMP_REPEAT_MS = 400L
const val ZOOM_MAX_JUMPS = 8

/** `zoom` clamped into the camera's reported range. An unknown minimum counts
 *  as 0.5 (never below 0.1), an unknown maximum as 10. */
fun clampZoom(
    zoom: Float,
    min: Float?,
    max: Float?,
): Float {
    // An unknown or tiny minimum becomes 0.5 or 0.1, so a reported minimum of 0.05 is raised to
    // 0.1.
    val lo = (min ?: 0.5f).coerceAtLeast(0.1f)
    // The maximum is never below the minimum, so coerceIn cannot throw. With no minimum and a
    // maximum of 0.3, both bounds become 0.5.
    val hi = (max ?: 10f).coerceAtLeast(lo)
    return zoom.coerceIn(lo, hi)
}

/** Is a press a zoom *jump* rather than a minor nudge? It is once the long
 *  press fired or the press lasted at least [ZOOM_LONG_PRESS_MS]. */
fun isZoomJump(
    pressMs: Long,
    longFired: Boolean,
): Boolean = longFired || pressMs >= ZOOM_LONG_PRESS_MS

/** The zoom delta for one button step. Minor steps apply only below
 *  [ZOOM_MINOR_BOUNDARY] and never to jumps. */
fun zoomStepFor(
    current: Float?,
    pressMs: Long,
    longFired: Boolean,
    up: Boolean,
): Float {
    // A missing or non-positive zoom counts as 1×, so the step is a minor 0.1 nudge.
    val zoom = if (current == null || current <= 0f) 1f else current
    // At or above 2× even a quick tap moves 0.5. A tap up from 1.95 gives 2.05, and a tap down
    // from 2.05 gives 1.55.
    val jump = isZoomJump(pressMs, longFired) || zoom >= ZOOM_MINOR_BOUNDARY
    val magnitude = if (jump) ZOOM_JUMP else ZOOM_MINOR_NEAR
    return if (up) magnitude else -magnitude
}

/** The hold auto-repeat schedule: the long-press delay, then
 *  [ZOOM_MAX_JUMPS] repeat delays. */
fun zoomJumpScheduleMs(): List<Long> =
    buildList {
        add(ZOOM_LONG_PRESS_MS)
        // There are nine delays in all: nine jumps within 450 + 8 × 400 = 3650 ms of holding, at
        // most 4.5 of zoom.
        repeat(ZOOM_MAX_JUMPS) { add(ZOOM_JUMP_REPEAT_MS) }
    }

/** Compact zoom label for the readout button. */
fun formatZoom(ratio: Float?): String = if (ratio == null) "\u2014" else "%.1f×".format(Locale.US, ratio)

/**
 * Zoom controls: step buttons around a readout that resets the zoom to 1×.
 *
 * Controls are disabled while [enabled] is false. When the open camera reports
 * a fixed zoom range, a note is shown instead of the buttons.
 */
@Composable
fun ZoomRow(
    applied: CameraSettingsApplied?,
    enabled: Boolean,
    cameraOpen: Boolean,
    onSettings: (CameraSettingsPayload) -> Unit,
    /** The zoom a pending step is heading to; when set, steps start from it
     *  instead of the applied zoom. */
    stepFrom: Float? = null,
) {
    val zoom = applied?.zoom
    val min = applied?.zoomMin
    val max = applied?.zoomMax
    // A fixed range (max <= min) on an open camera means it cannot zoom.
    val fixedRange = min != null && max != null && max <= min
    // With a fixed range but no open camera, the buttons still show and follow [enabled].
    if (fixedRange && cameraOpen) {
        Text(
            t(
                "This camera has no zoom",
                "此相机不支持变焦",
            ),
            color = Pose.textDisabled,
            style = MaterialTheme.typography.bodyMedium,
        )
        return
    }

    // Step from the pending target (or the applied zoom), clamped into range.
    val step = { up: Boolean, jump: Boolean ->
        val from = stepFrom ?: zoom ?: 1f
        val ms = if (jump) ZOOM_LONG_PRESS_MS else 0L
        onSettings(CameraSettingsPayload(zoom = clampZoom(from + zoomStepFor(from, ms, jump, up), min, max)))
    }
    // The lambda captures these values, so it is rebuilt whenever one of them changes.
    val zoomOut = remember(stepFrom, zoom, onSettings, min, max) { { jump: Boolean -> step(false, jump) } }
    val zoomIn = remember(stepFrom, zoom, onSettings, min, max) { { jump: Boolean -> step(true, jump) } }
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tap steps; press-and-hold jumps and auto-repeats.
        ZoomStepButton("\u2212", t("Zoom out", "缩小"), enabled, zoomOut)
        Box(
            modifier =
                Modifier
                    .size(56.dp)
                    .clip(CircleShape)
                    .background(Pose.surface)
                    .border(1.dp, Pose.textDisabled, CircleShape)
                    .clickable(enabled = enabled) { onSettings(CameraSettingsPayload(zoom = 1f)) }
                    .semantics {
                        contentDescription =
                            t("Reset zoom to 1×, now {a}", "重置缩放为 1×，当前 {a}", "a" to formatZoom(zoom))
                    },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                formatZoom(zoom),
                color = Pose.textPrimary,
                maxLines = 1,
                style = MaterialTheme.typography.titleSmall,
            )
        }
        ZoomStepButton("+", t("Zoom in", "放大"), enabled, zoomIn)
    }
}

/**
 * A zoom step button: a quick tap nudges one minor step (0.1, below 2×), while
 * holding it past [ZOOM_LONG_PRESS_MS] jumps one step (0.5) and keeps jumping
 * every [ZOOM_JUMP_REPEAT_MS] — at [ZOOM_MAX_JUMPS] repeats it stops, so a
 * forgotten hold cannot run to the camera's limit.
 *
 * The press is tracked through [collectIsPressedAsState] on the button's
 * interaction source.
 */
@Composable
private fun ZoomStepButton(
    label: String,
    description: String,
    enabled: Boolean,
    onStep: (jump: Boolean) -> Unit,
) {
    // The hold loop reads the latest callback without restarting when a new lambda arrives
    // mid-hold.
    val currentOnStep by rememberUpdatedState(onStep)
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    var longFired by remember { mutableStateOf(false) }
    // Re-runs on any press transition: a press starts the schedule, a release
    // (or the composable leaving, or `enabled` flipping) cancels it.
    LaunchedEffect(pressed, enabled) {
        if (pressed && enabled) {
            // This is reset at each new press, so an earlier hold cannot swallow the next tap.
            longFired = false
            for (waitMs in zoomJumpScheduleMs()) {
                delay(waitMs)
                // The flag is set before the step, so the click that follows the release already
                // sees the hold as consumed.
                longFired = true
                currentOnStep(true)
            }
        }
    }
    val color = if (enabled) Pose.textPrimary else Pose.textDisabled
    Box(
        modifier =
            Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(Pose.surface)
                .border(1.dp, color, CircleShape)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = enabled,
                ) {
                    // A press the hold loop already consumed must not also
                    // fire a tap.
                    if (!longFired) currentOnStep(false)
                }.semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = color, style = MaterialTheme.typography.headlineSmall)
    }
}

/**
 * Focus pills: "Centre" focuses the frame centre and releases the focus lock,
 * and the lock pill toggles the focus lock (its label names the action it will
 * take; it shows as active while locked).
 *
 * When the camera reports a focus state of `UNSUPPORTED`, a note is shown
 * instead of the pills.
 */
@Composable
fun FocusRow(
    applied: CameraSettingsApplied?,
    enabled: Boolean,
    onSettings: (CameraSettingsPayload) -> Unit,
) {
    val locked = applied?.focusLock == true
    // The note replaces both pills, so neither lock nor centre can be sent to a camera reporting
    // UNSUPPORTED.
    if (applied?.focusState == "UNSUPPORTED") {
        Text(
            t(
                "This camera has no tap-to-focus",
                "此相机不支持点按对焦",
            ),
            color = Pose.textDisabled,
            style = MaterialTheme.typography.bodyMedium,
        )
        return
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        CameraPill(
            t("Centre", "中心"),
            t("Focus the centre of the frame", "对焦画面中心"),
            enabled,
            { onSettings(CameraSettingsPayload(focusX = 0.5f, focusY = 0.5f, focusLock = false)) },
        )
        CameraPill(
            if (locked) {
                t("Unlock focus", "解除对焦锁定")
            } else {
                t(
                    "Lock focus",
                    "锁定对焦",
                )
            },
            if (locked) {
                t("Release the focus lock", "解除对焦锁定")
            } else {
                t("Lock focus where it is", "在当前位置锁定对焦")
            },
            enabled,
            { onSettings(CameraSettingsPayload(focusLock = !locked)) },
            active = locked,
        )
    }
}

@Composable
private fun CameraPill(
    text: String,
    description: String,
    enabled: Boolean,
    onClick: () -> Unit,
    active: Boolean = false,
) {
    val shape = CircleShape
    // A disabled pill always uses the disabled tint, even while active.
    val tint = if (!enabled) Pose.textDisabled else if (active) Pose.primary else Pose.textPrimary
    val fill = if (active) Pose.primaryTint else Pose.surface
    Box(
        modifier =
            Modifier
                .height(56.dp)
                .clip(shape)
                .background(fill)
                .border(1.dp, tint, shape)
                .clickable(enabled = enabled, onClick = onClick)
                .semantics { contentDescription = description }
                .padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = tint, maxLines = 1, style = MaterialTheme.typography.titleSmall)
    }
}

/** A readable line for an AF state; unknown states pass through unchanged. */
fun focusStateText(state: String?): String? =
    when (state) {
        // A null state stays null rather than becoming text.
        null -> null
        "LOCKED" -> t("Focus locked", "对焦已锁定")
        "FOCUSED" -> t("AF focused", "自动对焦完成")
        "FOCUSING" -> t("AF focusing", "正在自动对焦")
        "NOT_FOCUSED" -> t("AF did not focus", "自动对焦未成功")
        "UNSUPPORTED" -> t("no tap-to-focus", "不支持点按对焦")
        else -> state
    }
