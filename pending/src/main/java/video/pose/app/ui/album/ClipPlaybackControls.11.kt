package video.pose.app.ui.album

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RateReview
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import video.pose.app.ui.t

/**
 * The video viewer's top action row: mark + zoom + full-screen, with the zoom
 * stepper below it while zoom is open.
 */
@Composable
fun ViewingTopActions(
    canMark: Boolean,
    onMark: () -> Unit,
    zoomOpen: Boolean,
    onZoom: () -> Unit,
    scale: Float,
    zoomEnabled: Boolean,
    onZoomOut: () -> Unit,
    onReset: () -> Unit,
    onZoomIn: () -> Unit,
    onFullScreen: () -> Unit,
    modifier: Modifier = Modifier,
    /** Zoom + full-screen. */
    pictureTools: Boolean = true,
    /** Hides Mark, Zoom and the zoom stepper. */
    voiceoverOnly: Boolean = false,
    marks: Boolean = true,
    fullScreen: Boolean = true,
) {
    // End alignment keeps the stepper flush right, under the buttons.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.End,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // When canMark is false, Mark stays in the row but is disabled; it is hidden only by
            // voiceoverOnly or marks.
            if (!voiceoverOnly && marks) {
                ViewingButton(
                    Icons.Outlined.RateReview, t("Mark", "标记"),
                    enabled = canMark, onClick = onMark,
                )
            }
            if (pictureTools && !voiceoverOnly) {
                ViewingButton(
                    Icons.Rounded.Search, t("Zoom", "缩放"),
                    selected = zoomOpen,
                    onClick = onZoom,
                )
            }
            // Full screen ignores voiceoverOnly, so it stays available in voiceover-only mode as
            // long as pictureTools and fullScreen are set.
            if (pictureTools && fullScreen) {
                ViewingButton(
                    Icons.Rounded.Fullscreen, t("Full screen", "全屏"),
                    onClick = onFullScreen,
                )
            }
        }
        // voiceoverOnly hides the stepper even while zoomOpen is still true; pictureTools is not
        // checked here.
        if (zoomOpen && !voiceoverOnly) {
            ZoomStepper(scale, zoomEnabled, onZoomOut, onReset, onZoomIn)
        }
    }
}

/**
 * Scan step in ms, chosen by how long the key has been held: 4 × 150 ms below
 * 2 s, 8 × 150 ms from 2 s on.
 */
internal fun scanAdvanceMs(heldMs: Long): Long =
    150L * (if (heldMs < 2_000L) 4 else 8)

/** Icon button with a quiet chip behind it; lights the drawing tint when on. */
@Composable
fun ViewingButton(
    icon: ImageVector,
    description: String,
    size: Dp = 32.dp,
    enabled: Boolean = true,
    selected: Boolean? = null,
    onClick: () -> Unit,
) {
    IconButton(onClick = onClick, enabled = enabled) {
        // A disabled button halves the chip's alpha, so the chip fades along with the icon.
        Box(
            modifier = Modifier
                .size(size)
                .clip(RoundedCornerShape(10.dp))
                .background(
                    if (enabled) VideoPose.chromeChip
                    else VideoPose.chromeChip.copy(alpha = 0.5f),
                ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                icon, contentDescription = description,
                tint = when (selected) {
                    // A non-null selected marks a toggle: true lights the draw accent, false uses
                    // the soft tint, and null (a plain action) uses the normal chrome colour.
                    true -> VideoPose.DrawAccent
                    null -> VideoPose.chrome
                    false -> VideoPose.chromeSoft
                },
                modifier = Modifier.size(18.dp),
            )
        }
    }
}

/** − / percentage / + / Reset, shown under the Zoom button. */
@Composable
private fun ZoomStepper(
    scale: Float,
    enabled: Boolean,
    onZoomOut: () -> Unit,
    onReset: () -> Unit,
    onZoomIn: () -> Unit,
    modifier: Modifier = Modifier,
    buttonSize: Dp = 32.dp,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(VideoPose.chromeChip),
    ) {
        ViewingButton(Icons.Rounded.Remove, t("Zoom out", "缩小"), buttonSize, enabled, onClick = onZoomOut)
        // Truncates toward zero, so a scale of 1.259 shows "125%" and a scale of 0.999 shows
        // "99%". The minimum width keeps the row from shifting as the digit count changes.
        Text(
            "${(scale * 100).toInt()}%",
            color = VideoPose.chrome,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.defaultMinSize(minWidth = 44.dp),
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
        )
        ViewingButton(Icons.Rounded.Add, t("Zoom in", "放大"), buttonSize, enabled, onClick = onZoomIn)
        // Reset ignores the enabled flag, so it still fires when the zoom buttons are disabled.
        androidx.compose.material3.TextButton(onClick = onReset) {
            Text(
                t("Reset", "重置"),
                color = VideoPose.chrome,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
