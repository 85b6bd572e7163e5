/*
 * Shows a bottom sheet for setting a picture angle in degrees from −180 to 180, built around a
 * custom track that draws itself and reads touches directly. The sheet keeps a local pending
 * angle. Each drag or accessibility change on the track goes to onPreview, and pending goes to
 * onCommit when the gesture ends. The ±1° buttons preview and commit in one step, and Reset zeroes
 * pending before calling onReset. The label and thumb are drawn from the degrees parameter, so the
 * caller must pass previewed angles back in for the control to move.
 */
package video.pose.app.ui.album

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.dp

import kotlin.math.abs
import kotlin.math.roundToInt

import video.pose.app.album.normalizePictureAngle
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

internal const val PICTURE_ANGLE_SLIDER_TAG = "pictureAngleSlider"

@Composable
internal fun PictureAngleTrack(
    value: Float,
    enabled: Boolean,
    onChange: (Float) -> Unit,
    onFinished: () -> Unit,
    modifier: Modifier,
) {
    // rememberUpdatedState lets the pointerInput coroutine, which is keyed only on enabled and so
    // outlives recompositions, read the latest callbacks and value rather than the ones captured
    // when it started.
    val change by rememberUpdatedState(onChange)
    val finished by rememberUpdatedState(onFinished)
    // Measured width in pixels, 0 until the first layout; while it is 0 the helpers keep the
    // current angle instead of dividing by zero.
    var trackWidth by remember { mutableIntStateOf(0) }
    val valueNow by rememberUpdatedState(value)
    val active = if (enabled) Pose.primary else Pose.textSecondary
    val trackColor = Pose.textSecondary
    Box(
        modifier
            .fillMaxWidth()
            .height(56.dp)
            .onSizeChanged { trackWidth = it.width }
            .semantics {
                // Accessibility sees the angle on the same −180..180 scale. setProgress clamps the
                // target and commits right away, because no gesture end will follow.
                progressBarRangeInfo = ProgressBarRangeInfo(value, -180f..180f)
                if (enabled) {
                    setProgress { target ->
                        change(target.coerceIn(-180f, 180f))
                        finished()
                        true
                    }
                } else {
                    disabled()
                }
            }
            .pointerInput(enabled) {
                // A disabled track installs no gesture handling; since the block is keyed on
                // enabled, it restarts when enabled flips.
                if (!enabled) return@pointerInput
                awaitEachGesture {
                    val start = awaitFirstDown()
                    start.consume()
                    // Example with width 360 px, density 1 and value 0: the thumb sits at 180. A
                    // press at x=190 is within 24 px, so the angle stays 0. A press at x=270 jumps
                    // to 270/360*360−180 = 90.
                    var pending = pictureAnglePressStart(start.position.x, trackWidth, valueNow, density)
                    var previousX = start.position.x
                    change(pending)
                    do {
                        val event = awaitPointerEvent()
                        // Only the pointer that started the gesture is followed. If it is lifted
                        // or disappears from the event, the gesture ends with a single finished
                        // call.
                        val pointer = event.changes.firstOrNull { it.id == start.id }
                        pointer?.consume()
                        if (pointer == null || !pointer.pressed) {
                            finished()
                            break
                        }
                        // Dragging moves the angle relative to the finger, scaled down for fine control.
                        pending = pictureAngleStep(
                            from = pending,
                            dxPx = pointer.position.x - previousX,
                            density = density,
                            gain = FINE_ANGLE_DRAG_GAIN,
                        )
                        // previousX moves forward on each event so every step applies only the
                        // movement since the last event, not the total from the press.
                        previousX = pointer.position.x
                        change(pending)
                    } while (true)
                }
            }
            .drawBehind {
                val center = size.height / 2f
                // Maps the angle to an x position. For example, 90° on a 400 px track gives
                // (270/360)*400 = 300.
                val thumb = ((value + 180f) / 360f).coerceIn(0f, 1f) * size.width
                drawLine(
                    color = trackColor,
                    start = Offset(0f, center),
                    end = Offset(size.width, center),
                    strokeWidth = 4.dp.toPx(),
                )
                // The active segment runs from the centre (0°) to the thumb, so it extends left
                // for negative angles and right for positive ones.
                drawLine(
                    color = active,
                    start = Offset(size.width / 2f, center),
                    end = Offset(thumb, center),
                    strokeWidth = 4.dp.toPx(),
                )
                drawCircle(
                    color = active,
                    radius = 12.dp.toPx(),
                    center = Offset(thumb, center),
                )
            },
    )
}

/**
 * Linear map from x to angle, with x clamped to the track. For example, x=90 on width 360 gives
 * 0.25*360−180 = −90, and any x past the right edge gives 180. A width of 0 or less returns the
 * fallback.
 */
internal fun pictureAngleAt(x: Float, width: Int, fallback: Float): Float =
    if (width <= 0) fallback else (x / width).coerceIn(0f, 1f) * 360f - 180f

/**
 * Converts the pixel delta to dp, then scales it by gain, and passes the sum through
 * normalizePictureAngle. For example, 40 px at density 2 is 20 dp, and 20*0.05 adds 1°. A density
 * of 0 or less is treated as 1.
 */
internal fun pictureAngleStep(from: Float, dxPx: Float, density: Float, gain: Float): Float =
    normalizePictureAngle(from + dxPx / (if (density > 0f) density else 1f) * gain)

// A press close to the thumb keeps the current angle; elsewhere it jumps to the touched position.
internal fun pictureAnglePressStart(x: Float, width: Int, value: Float, density: Float): Float {
    if (width <= 0) return value
    val thumb = ((value + 180f) / 360f).coerceIn(0f, 1f) * width
    // The grab radius is THUMB_GRAB_DP converted to pixels, using the same non-positive density
    // guard as pictureAngleStep.
    return if (abs(x - thumb) <= THUMB_GRAB_DP * (if (density > 0f) density else 1f)) {
        value
    } else {
        pictureAngleAt(x, width, value)
    }
}

internal const val THUMB_GRAB_DP = 24f
internal const val FINE_ANGLE_DRAG_GAIN = 0.05f


/**
 * Normalizes first, then rounds to a whole degree, so the label is always an integer followed by
 * the degree sign.
 */
internal fun formatPictureAngle(degrees: Float): String {
    return "${normalizePictureAngle(degrees).roundToInt()}°"
}

@Composable
fun PictureAngleSheet(
    degrees: Float,
    enabled: Boolean,
    failure: String?,
    onPreview: (Float) -> Unit,
    onCommit: (Float) -> Unit,
    onReset: () -> Unit,
    onDismiss: () -> Unit,
) {
    // remember has no key, so pending takes its starting value from degrees only once. After that
    // it changes only through track changes, stepBy and Reset.
    var pending by remember { mutableFloatStateOf(degrees) }
    // A button tap is a complete action, so the new angle is both previewed and committed straight
    // away, with no separate finish step.
    fun stepBy(delta: Float) {
        val next = normalizePictureAngle(pending + delta)
        pending = next
        onPreview(next)
        onCommit(next)
    }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Pose.surface) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, top = 0.dp, end = 24.dp, bottom = 24.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = t("Picture angle", "画面角度"),
                style = MaterialTheme.typography.titleLarge,
                color = Pose.textPrimary,
            )
            // Shows the degrees parameter rather than pending, so the number changes only once the
            // caller passes the new angle back in.
            Text(
                text = formatPictureAngle(degrees),
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 12.dp),
                color = Pose.textPrimary,
                style = MaterialTheme.typography.headlineMedium,
            )
            // onChange records each intermediate angle in pending and previews it; onFinished then
            // commits whatever pending holds when the drag or accessibility action ends.
            PictureAngleTrack(
                value = degrees,
                enabled = enabled,
                onChange = {
                    pending = it
                    onPreview(it)
                },
                onFinished = { onCommit(pending) },
                modifier = Modifier.padding(top = 4.dp).testTag(PICTURE_ANGLE_SLIDER_TAG)
                    .semantics { contentDescription = t("Picture angle degrees", "画面角度值") },
            )
            // A non-null failure text appears directly under the track in the record-dot colour;
            // null shows nothing.
            if (failure != null) {
                Text(
                    text = failure,
                    modifier = Modifier.padding(top = 2.dp),
                    color = Pose.recordDot,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            val angleStepDown = t("Angle −1°", "角度 −1°")
            val angleStepUp = t("Angle +1°", "角度 +1°")
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(
                    onClick = { stepBy(-1f) },
                    modifier = Modifier.heightIn(min = 48.dp).widthIn(min = 48.dp)
                        .semantics { contentDescription = angleStepDown },
                    enabled = enabled,
                    contentPadding = PaddingValues(horizontal = 8.dp),
                ) { Text("−1°", style = MaterialTheme.typography.labelMedium) }
                TextButton(
                    onClick = { stepBy(1f) },
                    modifier = Modifier.heightIn(min = 48.dp).widthIn(min = 48.dp)
                        .semantics { contentDescription = angleStepUp },
                    enabled = enabled,
                    contentPadding = PaddingValues(horizontal = 8.dp),
                ) { Text("+1°", style = MaterialTheme.typography.labelMedium) }
                // Reset sets pending to 0 so that a later drag-end commit starts from zero, and it
                // leaves previewing and committing to onReset.
                TextButton(
                    onClick = {
                        pending = 0f
                        onReset()
                    },
                    modifier = Modifier.heightIn(min = 56.dp),
                    enabled = enabled,
                ) { Text(text = t("Reset", "重置")) }
                // Done is enabled even when the controls are disabled. It only dismisses the sheet
                // and commits nothing itself.
                TextButton(onClick = onDismiss, modifier = Modifier.heightIn(min = 56.dp)) { Text(text = t("Done", "完成")) }
            }
        }
    }
}
