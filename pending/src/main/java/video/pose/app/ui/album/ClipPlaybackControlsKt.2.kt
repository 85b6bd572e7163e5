package video.pose.app.ui.album

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Collections
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Replay5
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SlowMotionVideo
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import kotlin.time.Duration
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * One row of playback controls that all share the same enabled flag; speed changes are reported
 * through onSpeed and shown from the speed argument.
 */
@Composable
private fun ReviewTransport(
    isPlaying: Boolean,
    enabled: Boolean,
    speed: Float,
    speeds: List<Float>,
    onPlayPause: () -> Unit,
    onShowFrame: () -> Unit,
    onSeek: (Duration) -> Unit,
    onSlowMotion: () -> Unit,
    onSpeed: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The label and icon name the action a tap will take, not the current state, so they flip with
    // isPlaying.
    val primaryString = if (isPlaying) {
        t(
            "Pause",
            "暂停",
        )
    } else {
        t(
            "Play",
            "播放",
        )
    }
    val primaryIcon = if (isPlaying) {
        Icons.Rounded.Pause
    } else {
        Icons.Rounded.PlayArrow
    }
    // Menu open state survives recomposition but is plain remember, so it is not restored after
    // the activity is recreated.
    var speedsOpen by remember {
        mutableStateOf(
            value = false,
        )
    }
    Surface(
        shape = RoundedCornerShape(
            size = transportShape,
        ),
        color = Pose.surfaceCard.copy(
            alpha = 0.82f,
        ),
        contentColor = Pose.textPrimary,
        border = BorderStroke(
            width = 1.dp,
            color = Pose.textPrimary.copy(
                alpha = 0.12f,
            ),
        ),
        tonalElevation = 3.dp,
        shadowElevation = 5.dp,
        modifier = modifier.semantics(
            mergeDescendants = false,
        ) {
            // mergeDescendants is false so each button stays its own accessibility node; the
            // Surface adds only an overall description and a pane title.
            contentDescription = transportDescription
            paneTitle = t(
                "Review controls",
                "浏览控制",
            )
        },
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    all = transportPadding,
                )
                .heightIn(
                    min = transportHeight,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Backward and forward seeking differ only in the sign of seekStep passed to onSeek.
            TransportIconButton(
                icon = Icons.Rounded.Replay5,
                contentDescription = t(
                    "Back one second",
                    "后退 1 秒",
                ),
                enabled = enabled,
                onClick = { onSeek( -seekStep,) },
            )
            TransportIconButton(
                icon = Icons.Rounded.Collections,
                contentDescription = t(
                    "Show current frame",
                    "显示当前帧",
                ),
                enabled = enabled,
                onClick = onShowFrame,
            )
            TransportIconButton(
                icon = primaryIcon,
                contentDescription = primaryString,
                enabled = enabled,
                primary = true,
                onClick = onPlayPause,
            )
            TransportIconButton(
                icon = Icons.Rounded.SkipNext,
                contentDescription = t(
                    "Forward one second",
                    "前进 1 秒",
                ),
                enabled = enabled,
                onClick = { onSeek( seekStep,) },
            )
            TransportIconButton(
                icon = Icons.Rounded.SlowMotionVideo,
                contentDescription = t(
                    "Quarter-speed one-second segment",
                    "以四分之一速度播放 1 秒",
                ),
                enabled = enabled,
                onClick = onSlowMotion,
            )
            // Speed button that opens a menu of the available playback speeds
            Box {
                // The enclosing Box gives the DropdownMenu this button as its anchor, so the menu
                // opens next to the speed label.
                Box(
                    modifier = Modifier
                        .size(
                            transportButtonSize,
                        )
                        .clip(
                            CircleShape,
                        )
                        .clickable(
                            enabled = enabled,
                            role = Role.Button,
                        ) {
                            // The menu can only be opened while enabled; picking an item or
                            // dismissing closes it again.
                            speedsOpen = true
                        }
                        .semantics {
                            contentDescription = t(
                                "Speed",
                                "速度",
                            )
                            // Spoken state uses the raw Float text, so 0.25f is read as "0.25×"
                            // and 1f as "1.0×", which can differ from the visible playerSpeedLabel
                            // text.
                            stateDescription = "${speed}×"
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The label colour is dimmed by hand because clickable does not change how
                    // child Text is drawn.
                    Text(
                        text = playerSpeedLabel(speed),
                        color = if (enabled) {
                            Pose.textPrimary
                        } else {
                            Pose.textDisabled
                        },
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                DropdownMenu(
                    expanded = speedsOpen,
                    onDismissRequest = { speedsOpen = false },
                ) {
                    for (value in speeds) {
                        // The check mark uses exact Float equality, so it shows only when speed is
                        // one of the listed values; otherwise no item is checked. The menu closes
                        // before onSpeed runs, and each item keeps at least a 48dp touch height.
                        DropdownMenuItem(
                            text = { Text(playerSpeedLabel(value)) },
                            onClick = {
                                speedsOpen = false
                                onSpeed(value)
                            },
                            modifier = Modifier.heightIn(
                                min = 48.dp,
                            ),
                            leadingIcon = null,
                            trailingIcon = {
                                if (speed == value) {
                                    Icon(
                                        Icons.Rounded.Check,
                                        contentDescription = null,
                                    )
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}
