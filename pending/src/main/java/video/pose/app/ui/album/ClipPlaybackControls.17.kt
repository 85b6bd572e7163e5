package video.pose.app.ui.album

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RateReview
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.FullscreenExit
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import video.pose.app.media.VoiceoverSession
import video.pose.app.ui.album.player.fullScreenBackLabel
import video.pose.app.ui.album.player.rememberSystemBack
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

/**
 * Controls laid over a maximized clip: progress bar, back button, camera and speed chip, zoom
 * stepper, frame stepping, mark, exit, play and speaker.
 *
 * The exit and play buttons stay even when [visible] is false; everything else is hidden then.
 */
@Composable
private fun BoxWithConstraintsScope.maximizedViewingControls(
    visible: Boolean,
    bar: ViewingBar?,
    compact: Boolean,
    onMark: (() -> Unit)?,
    extra: (@Composable () -> Unit)?,
    canZoom: Boolean,
    scale: Float,
    enabled: Boolean,
    onZoomOut: () -> Unit,
    onReset: () -> Unit,
    onZoomIn: () -> Unit,
    onStepBack: (() -> Unit)?,
    onStepForward: (() -> Unit)?,
    onScan: ((Long) -> Unit)?,
    voiceover: VoiceoverSession?,
    onExit: () -> Unit,
    camera: String,
    speed: Float,
    looping: Boolean,
    canMark: Boolean,
    playing: Boolean,
    onPlay: () -> Unit,
    speaker: (@Composable () -> Unit)?,
) {
    if (visible && bar != null) {
        // Too narrow to sit between the bottom controls: the bar spans the full width above them.
        if (maxWidth < ViewingBarStackedBelow - 16.dp) {
            // The 72.dp bottom padding lifts the full-width bar clear of the play and zoom
            // controls along the bottom edge.
            ViewingProgressBar(
                bar,
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(bottom = 72.dp),
            )
        } else {
            // The end inset is larger than the start inset because the zoom stepper at the bottom
            // right sits beside the bar, while the play and speaker row sits at the bottom left.
            ViewingProgressBar(
                bar,
                Modifier
                    // Leave room at the ends for the bottom-left and bottom-right controls.
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(start = 136.dp, end = 188.dp, bottom = 12.dp),
            )
        }
    }
    if (visible) {
        Box(Modifier.align(Alignment.TopStart)) {
            ViewingButton(
                Icons.Rounded.ArrowBack,
                fullScreenBackLabel(
                    true,
                    voiceover != null && voiceover !is VoiceoverSession.Recording,
                    voiceover is VoiceoverSession.Recording,
                ),
                onClick = rememberSystemBack(onExit),
            )
        }
        // The chip is dropped entirely in compact mode, so the camera name and speed are not shown
        // there.
        if (!compact) {
            // Chip between the back button and the top-right toolbar; it reserves room for
            // two toolbar buttons when a mark button or extra content is shown.
            Row(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .padding(
                        start = ViewingButtonSize + 8.dp,
                        end = if (onMark == null && extra == null) {
                            // With no mark button and no extra content, only the exit button sits
                            // in the top-right toolbar, so the chip reserves one button plus an
                            // 8.dp gap.
                            ViewingButtonSize + 8.dp
                        } else {
                            // Two toolbar buttons plus their 4.dp spacing and an 8.dp gap give 2 *
                            // ViewingButtonSize + 12.dp.
                            2 * ViewingButtonSize + 12.dp
                        },
                    )
                    .height(ViewingButtonSize)
                    .padding(vertical = 8.dp)
                    .background(Pose.videoChip, CircleShape)
                    .border(1.5.dp, Pose.videoChipEdge, CircleShape)
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight lets the camera name take the leftover width and ellipsize, so the
                // speed and loop icon are never pushed out.
                Text(
                    camera,
                    Modifier.weight(1f),
                    color = Pose.onVideo,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium,
                )
                // The Float is printed as is, so 1f shows as "1.0×" and 0.5f as "0.5×".
                Text(
                    "${speed}\u00d7",
                    Modifier.padding(horizontal = 4.dp),
                    color = Pose.onVideo,
                    style = MaterialTheme.typography.labelMedium,
                )
                if (looping) {
                    Icon(
                        Icons.Rounded.Repeat,
                        t("Loop on", "循环 开"),
                        Modifier.size(16.dp),
                        tint = Pose.onVideo,
                    )
                }
            }
        }
        if (canZoom) {
            ZoomStepper(
                scale,
                enabled,
                onZoomOut,
                onReset,
                onZoomIn,
                Modifier.align(Alignment.BottomEnd),
            )
        }
        // Both step buttons need all three callbacks; if any one is null, neither button is shown.
        if (onStepBack != null && onStepForward != null && onScan != null) {
            Box(Modifier.align(Alignment.CenterStart).padding(start = 4.dp)) {
                // Keying on onScan keeps one lambda instance across recompositions. Back scanning
                // negates the step, so a step of 100 reaches onScan as -100.
                val stepBack = remember(onScan) { { step: Long -> onScan(-step) } }
                StepScanButton(
                    Icons.Rounded.ChevronLeft,
                    t("Back 0.1 s", "后退 0.1 秒"),
                    enabled,
                    onStepBack,
                    stepBack,
                )
            }
            Box(Modifier.align(Alignment.CenterEnd).padding(end = 4.dp)) {
                val stepForward = remember(onScan) { { step: Long -> onScan(step) } }
                StepScanButton(
                    Icons.Rounded.ChevronRight,
                    t("Forward 0.1 s", "前进 0.1 秒"),
                    enabled,
                    onStepForward,
                    stepForward,
                )
            }
        }
    }
    // This toolbar is always composed so that the exit button stays reachable while the other
    // controls are hidden.
    Row(
        modifier = Modifier
            .align(Alignment.TopEnd),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (visible && onMark != null) {
            ViewingButton(
                Icons.Outlined.RateReview,
                t("Mark", "标记"),
                enabled = canMark,
                onClick = onMark,
            )
        }
        // Extra content goes between the mark button and the exit button.
        if (visible) extra?.invoke()
        ViewingButton(
            Icons.Rounded.FullscreenExit,
            t("Exit full screen", "退出全屏"),
            onClick = onExit,
        )
    }
    // The play button is not gated on visible; the speaker is.
    Row(
        modifier = Modifier.align(Alignment.BottomStart),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val icon = if (playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow
        val description = if (playing) t("Pause", "暂停") else t("Play", "播放")
        // The play button follows enabled, but it is shown whether or not the controls are
        // visible.
        ViewingButton(
            icon,
            description,
            TransportPlaySize,
            enabled = enabled,
            onClick = onPlay,
        )
        if (visible && speaker != null) speaker()
    }
}
