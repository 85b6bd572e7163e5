/*
 * Shows a call recording full screen in a dialog, with the video surface bound to the caller's
 * player and overlay controls drawn above it. Playback state, position and duration come in as
 * parameters, and every user action goes back out through the onSeek, onToggle and onClose
 * callbacks. Local state only decides whether the controls are visible and when the auto-hide
 * timer restarts.
 */
package video.pose.app.ui.calls

import android.view.LayoutInflater
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay
import video.pose.app.R
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

/**
 * Full-screen call replay. Hides the control chrome after three seconds
 * without interaction while playing; stays up while paused. Tap toggles chrome.
 */
@Composable
fun CallReplayFull(
    player: Player,
    playing: Boolean,
    positionMs: Long,
    durationMs: Long,
    onSeek: (Long) -> Unit,
    onToggle: () -> Unit,
    onClose: () -> Unit,
) {
    var chrome by remember { mutableStateOf(true) }
    // Counter whose value is never read; it exists only as an effect key, so bumping it on any
    // interaction restarts the hide timer.
    var active by remember { mutableStateOf(0) }
    // Changing any key cancels the running delay and starts a new one. For example, a seek 2.5 s
    // into the countdown bumps active, so the controls hide 3 s after that seek. When paused, the
    // block does nothing and the controls stay up.
    LaunchedEffect(chrome, playing, active) {
        if (chrome && playing) {
            delay(3000)
            chrome = false
        }
    }
    // Turning off default width and decor fitting lets the dialog cover the whole screen,
    // including behind system bars, which is why the bars below pad for the status and navigation
    // bars.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // A tap flips the controls and also bumps active, so a fresh countdown starts even if the
        // visibility change alone would not restart it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Pose.black)
                .clickable { chrome = !chrome; active++ },
        ) {
            // The factory inflates the view once. The update block rebinds the current player on
            // each recomposition, and the release block detaches the player when the view leaves
            // composition.
            AndroidView(
                factory = { ctx ->
                    (LayoutInflater.from(ctx).inflate(R.layout.call_replay_surface, null) as PlayerView)
                        .apply {
                            // The view's built-in controls are disabled because the overlays below
                            // replace them.
                            useController = false
                            resizeMode = 4 // AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                        }
                },
                modifier = Modifier.fillMaxSize(),
                onRelease = { it.player = null },
                update = { it.player = player },
            )
            // The overlays are declared after the surface, so the Box draws them on top of it.
            if (chrome) {
                val closeDesc = t("Close", "关闭")
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .fillMaxWidth()
                        .background(Pose.videoChip)
                        .border(1.5.dp, Pose.videoChipEdge)
                        .statusBarsPadding(),
                ) {
                    // The outer padding sits outside the tap area and the inner padding enlarges
                    // it around the icon. The description is set on this Box, so the icon passes
                    // null to avoid being announced twice.
                    Box(
                        modifier = Modifier.padding(8.dp)
                            .clickable(role = Role.Button, onClick = onClose).padding(10.dp)
                            .semantics { contentDescription = closeDesc },
                    ) {
                        Icon(Icons.Rounded.Close, contentDescription = null, tint = Pose.onVideo)
                    }
                }
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(Pose.videoChip)
                        .border(1.5.dp, Pose.videoChipEdge)
                        .navigationBarsPadding()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val toggleDesc = if (playing) t("Pause", "暂停") else t("Play", "播放")
                    Box(
                        modifier = Modifier.clickable(role = Role.Button) { onToggle(); active++ }
                            .padding(10.dp)
                            .semantics { contentDescription = toggleDesc },
                    ) {
                        Icon(
                            if (playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                            contentDescription = null,
                            tint = Pose.onVideo,
                        )
                    }
                    // The slider is skipped when the duration is zero or negative, which avoids an
                    // empty range. The value is clamped so that a position past the end, such as
                    // 61000 against 60000, pins at 60000. Dragging calls onSeek continuously,
                    // truncating to whole milliseconds, and keeps the controls up.
                    if (durationMs > 0) {
                        Slider(
                            value = positionMs.toFloat().coerceIn(0f, durationMs.toFloat()),
                            onValueChange = { onSeek(it.toLong()); active++ },
                            modifier = Modifier.weight(1f),
                            valueRange = 0f..durationMs.toFloat(),
                        )
                    }
                    // The position text stays visible even when no slider is shown.
                    Text(
                        text = clockLength(positionMs),
                        modifier = Modifier.padding(start = 8.dp),
                        color = Pose.onVideo,
                    )
                }
            }
        }
    }
}
