package video.pose.app.ui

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
