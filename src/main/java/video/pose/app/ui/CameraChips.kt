package video.pose.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import video.pose.app.ui.home.LocalHudFacts
import video.pose.app.ui.home.RecordModeCopy
import video.pose.app.ui.home.RecordTiming
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.theme.VideoChip
import video.pose.app.ui.theme.controlEdge
import video.pose.core.protocol.CameraSettingsApplied
import video.pose.core.protocol.CameraSettingsPayload
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/** A round icon control over the camera picture; [selected] tints the glyph. */
@Composable
fun HudChip(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
) {
    VideoChip(
        modifier = modifier.semantics {
            this.contentDescription = contentDescription
            if (selected) this.selected = true
        },
        onClick = onClick,
    ) { Icon(icon, null, Modifier.size(24.dp), tint = if (selected) Pose.gold else Pose.onVideo) }
}

/** A worded control over the camera picture; [selected] tints the text. */
@Composable
fun HudTextChip(text: String, selected: Boolean = false, onClick: () -> Unit) {
    VideoChip(
        modifier = Modifier.semantics { if (selected) this.selected = true },
        shape = RoundedCornerShape(24.dp),
        onClick = onClick,
    ) {
        Text(
            text,
            Modifier.padding(horizontal = 14.dp),
            color = if (selected) Pose.gold else Pose.onVideo,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/** The zoom steps a camera offers between [min] and [max]; always at least [min]. */
fun zoomChips(min: Float, max: Float): List<Float> =
    listOf(0.5f, 1f, 2f, 3f, 5f, 10f).filter { it >= min - 0.01f && it <= max + 0.01f }.ifEmpty { listOf(min) }

/**
 * One chip per zoom step of [current]; the step nearest [expectedZoom] (else the applied zoom) is
 * marked, and a tap asks [onSelect] for that zoom. Nothing shows when there is only one step.
 */
@Composable
fun ZoomChips(
    current: CameraSettingsApplied?,
    available: Boolean,
    onSelect: (CameraSettingsPayload) -> Unit,
    modifier: Modifier = Modifier,
    stripWidth: Dp = Dp.Unspecified,
    expectedZoom: Float? = null,
) {
    val steps = zoomChips(current?.zoomMin ?: 1f, current?.zoomMax ?: 1f)
    if (steps.size < 2) return
    val zoom = expectedZoom ?: current?.zoom ?: 1f
    val marked = steps.minBy { abs(it - zoom) }
    Row(
        modifier.widthIn(max = stripWidth).horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        steps.forEach { step ->
            val label = (if (step == step.toInt().toFloat()) "%.0f×" else "%.1f×").format(Locale.US, step)
            VideoChip(
                modifier = Modifier.semantics { if (step == marked) selected = true },
                onClick = if (available) ({ onSelect(CameraSettingsPayload(zoom = step)) }) else null,
            ) {
                Text(label, color = if (step == marked) Pose.gold else Pose.onVideo, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

/**
 * The square drawn where the picture was tapped to focus. A mark asking for a lock stays while the
 * camera reports the lock; any other mark fades after a moment. [apply] is the caller's settings
 * channel, which this mark sends nothing on.
 */
@Composable
fun FocusSquare(
    focus: FocusMark?,
    applied: CameraSettingsApplied?,
    @Suppress("UNUSED_PARAMETER") apply: ((CameraSettingsPayload) -> Unit)? = null,
) {
    if (focus == null) return
    val held = focus.lock && applied?.focusLock == true
    var shown by remember(focus.id) { mutableStateOf(true) }
    LaunchedEffect(focus.id, held) {
        if (!held) {
            delay(FOCUS_SHOWN_MS); shown = false
        }
    }
    if (!shown && !held) return
    val half = with(LocalDensity.current) { (FOCUS_SIZE / 2).toPx() }
    Box(
        Modifier
            .offset { IntOffset((focus.point.x - half).roundToInt(), (focus.point.y - half).roundToInt()) }
            .size(FOCUS_SIZE)
            .border(2.dp, if (held) Pose.gold else Pose.onVideo, if (held) RoundedCornerShape(6.dp) else CircleShape),
    )
}

private val FOCUS_SIZE = 64.dp
private const val FOCUS_SHOWN_MS = 1_500L

/** The dark plate behind text drawn over the camera picture; [edge] rims it like a chip, marking a chosen one. */
@Composable
fun Modifier.videoPlate(shape: Shape, edge: Boolean = false): Modifier =
    background(Pose.videoChip, shape).then(if (edge) Modifier.border(controlEdge, Pose.videoChipEdge, shape) else Modifier)

/** The seconds left before a recording starts, large over the picture. */
@Composable
fun CountdownDigits(seconds: Int, modifier: Modifier = Modifier) {
    Text(
        seconds.toString(),
        modifier.semantics { liveRegion = LiveRegionMode.Assertive },
        color = Pose.onVideo,
        fontSize = 96.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * The elapsed time of a recording, with the time left before its stop when one is known. [remote]
 * marks a recording running on another phone: its dot is a ring.
 */
@Composable
fun TimerChip(elapsedMs: Long, remote: Boolean = false, remainingMs: Long? = null) {
    Row(
        Modifier.videoPlate(RoundedCornerShape(16.dp)).padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val dot = Modifier.size(10.dp)
        Box(if (remote) dot.border(2.dp, Pose.recordDot, CircleShape) else dot.background(Pose.recordDot, CircleShape))
        Text(formatElapsed(elapsedMs), color = Pose.onVideo, style = MaterialTheme.typography.labelLarge)
        if (remainingMs != null) {
            Text(RecordModeCopy.timeLeft(formatElapsed(remainingMs)), color = Pose.onVideo2, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/** The local recording's timer; the live [LocalHudFacts.timing] wins over the copied figures. Hidden while nothing records. */
@Composable
fun RecordingTimer(hud: LocalHudFacts) {
    val timing = hud.timing?.value ?: RecordTiming(hud.recordingMs, hud.remainingMs)
    val elapsed = timing.elapsedMs ?: return
    TimerChip(elapsed, remainingMs = timing.remainingMs)
}

/** Names the focus and exposure lock the camera reports; nothing while focus is free. */
@Composable
fun LockPill(applied: CameraSettingsApplied?) {
    if (applied?.focusLock != true) return
    Text(
        if (applied.aeLock == true) RecordModeCopy.aeAfLock() else RecordModeCopy.afLock(),
        Modifier.videoPlate(RoundedCornerShape(12.dp)).padding(horizontal = 10.dp, vertical = 4.dp),
        color = Pose.gold,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Where a [width]×[height] picture turned by [rotation] degrees is painted when fitted inside a
 * [boxWidth]×[boxHeight] box and centred (the viewfinder's fit); the whole box while the size is unknown.
 */
fun pictureRect(width: Int, height: Int, rotation: Int, boxWidth: Float, boxHeight: Float): Rect {
    val turned = (rotation % 180 + 180) % 180 == 90
    val w = (if (turned) height else width).toFloat()
    val h = (if (turned) width else height).toFloat()
    if (w <= 0f || h <= 0f) return Rect(0f, 0f, boxWidth, boxHeight)
    val scale = minOf(boxWidth / w, boxHeight / h)
    val left = (boxWidth - w * scale) / 2f
    val top = (boxHeight - h * scale) / 2f
    return Rect(left, top, left + w * scale, top + h * scale)
}

/**
 * Rule-of-thirds lines over [picture], with a level line across its middle that tilts with the
 * phone's roll from [levelSource] and turns gold when level. [bands] lays a dark band under each
 * line so it reads on a bright picture.
 */
@Composable
fun GridOverlay(picture: Rect, bands: Boolean = false, levelSource: LevelSource? = null) {
    var roll by remember { mutableFloatStateOf(Float.NaN) }
    DisposableEffect(levelSource) {
        val stop = levelSource?.start { roll = it }
        onDispose { stop?.invoke() }
    }
    val ink = Pose.onVideo.copy(alpha = 0.7f)
    val gold = Pose.gold
    Canvas(Modifier.fillMaxSize()) {
        val line = 1.dp.toPx()
        fun stroke(a: Offset, b: Offset, color: Color) {
            if (bands) drawLine(Color.Black.copy(alpha = 0.35f), a, b, line * 3)
            drawLine(color, a, b, line)
        }
        for (i in 1..2) {
            val x = picture.left + picture.width * i / 3f
            val y = picture.top + picture.height * i / 3f
            stroke(Offset(x, picture.top), Offset(x, picture.bottom), ink)
            stroke(Offset(picture.left, y), Offset(picture.right, y), ink)
        }
        if (!roll.isNaN()) {
            val half = picture.width / 6f
            val c = picture.center
            rotate(-roll, c) {
                stroke(Offset(c.x - half, c.y), Offset(c.x + half, c.y), if (abs(roll) < 1f) gold else ink)
            }
        }
    }
}
