/*
 * Builds the Compose pieces for reviewing a recorded clip: a dropdown menu row, a status label for
 * each camera angle, a one-based position caption, and a pill-shaped transport bar with a speed
 * menu. The transport holds only one piece of local state, whether its speed menu is open. Play
 * state, the current speed and the list of speeds all come from the caller, and every button
 * reports back through a callback instead of changing playback itself. Every user-facing string
 * goes through t with an English and a Chinese form.
 */
package video.pose.app.ui.album

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.RadioButtonChecked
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
import androidx.compose.material3.LocalContentColor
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import androidx.compose.material3.IconButton
import video.pose.app.album.Clip
import video.pose.app.album.ClipAngle
import video.pose.app.album.Copy
import video.pose.app.ui.formatSpeed
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

val ReviewIconSize = 28.dp

/**
 * A dropdown row with a leading icon, an optional grey sub-line and an optional trailing marker.
 * The destructive tint applies only while the row is enabled, so a disabled destructive row looks
 * like any other disabled row.
 */
@Composable
fun ReviewMenuItem(
    icon: ImageVector, text: String, enabled: Boolean = true,
    checked: Boolean? = null, sub: String? = null, group: Boolean = false,
    destructive: Boolean = false, onClick: () -> Unit
) {
    // Color.Unspecified lets the label fall back to the color that DropdownMenuItem supplies, so
    // only destructive rows override it.
    val tone = if (destructive && enabled) Pose.recordDot else Color.Unspecified
    // A checked value of true wins over group, so a row that is both shows the check mark. A
    // checked value of false or null with group unset leaves the trailing slot empty.
    val trailing: (@Composable () -> Unit)? =
        when {
            checked == true -> { { Icon(Icons.Filled.Check, null, Modifier.size(24.dp)) } }
            group -> { { Icon(Icons.Filled.RadioButtonChecked, null, Modifier.size(24.dp)) } }
            else -> null
        }
    DropdownMenuItem(
        text = {
            Column {
                Text(text, color = tone)
                // Optional secondary line under the label, clipped to a single line.
                if (sub != null) {
                    Text(
                        sub, style = MaterialTheme.typography.bodySmall, color = Pose.textSecondary,
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                }
            }
        },
        onClick = onClick, enabled = enabled,
        modifier = Modifier
            .heightIn(min = 48.dp)
            // Expose the checked state as "selected" to accessibility; rows without a checked
            // state add no semantics.
            .then(
                if (checked == null) Modifier else Modifier.semantics {
                    // Null was ruled out just above, so a checked value of false is still
                    // reported, as not selected.
                    selected = checked
                }),
        leadingIcon = {
            Icon(
                icon, null, Modifier.size(24.dp),
                tint = if (destructive && enabled) Pose.recordDot else LocalContentColor.current
            )
        },
        trailingIcon = trailing)
}

/**
 * Builds the label from the camera name plus a status suffix picked by the copy's type. An Offline
 * copy shows the bare name. Every state not matched below falls through to the final Unavailable
 * suffix.
 */
fun angleRowText(angle: ClipAngle): String {
    val copy = angle.copy
    if (copy == Copy.Offline) return angle.cameraName
    if (copy is Copy.Downloading) {
        val d = copy
        // Integer division truncates the percentage. For example, 3 of 8 parts gives 300 / 8 = 37,
        // shown as " 37%". A null or zero part count drops the percentage, which also avoids
        // dividing by zero.
        val pct = d.totalParts?.takeIf { it > 0 }?.let { " ${d.doneParts * 100 / it}%" } ?: ""
        // A null or non-positive rate becomes 0, and the next line then leaves the speed suffix
        // out.
        val bps = d.bytesPerSecond?.takeIf { it > 0L } ?: 0L
        val rate = if (bps > 0) " · ${formatSpeed(bps)}" else ""
        return angle.cameraName + t(" · Downloading", " · 下载中") + pct + rate
    }
    // Only the PROCESSING reason reads as "Processing"; any other reason reads as "Unavailable".
    if (copy is Copy.Unavailable) return angle.cameraName + if (copy.why == Copy.Why.PROCESSING)
        t(" · Processing", " · 处理中") else t(" · Unavailable", " · 不可用")
    return angle.cameraName + t(" · Unavailable", " · 不可用")
}

/** "2/4"-style one-based position of the playing angle among the clip's angles ("0/n" if absent). */
fun angleCaption(clip: Clip, playingCameraId: String): String {
    // indexOfFirst returns -1 when no angle matches, so adding one yields 0. If camera ids repeat,
    // the first match is used.
    val index = (clip.angles.indexOfFirst { it.cameraId == playingCameraId } + 1)
    return "$index/${clip.angles.size}"
}

// The review transport's measures: a pill of buttons, one second a seek step.
private val transportShape = 28.dp
private val transportPadding = 4.dp
private val transportHeight = 56.dp
/**
 * A single step is used in both directions: the back button passes it negated and the forward
 * button passes it as is.
 */
private val seekStep = 1.seconds
/**
 * Also sizes the round speed button, so it lines up with the icon buttons.
 */
internal val transportButtonSize = 48.dp
/**
 * A getter, so the t lookup runs on each read instead of once when the value is initialised.
 */
private val transportDescription: String get() = t("Playback controls", "播放控制")

/** One round button of the review transport; the primary (play) one is larger and tinted. */
@Composable
private fun TransportIconButton(
    icon: ImageVector,
    contentDescription: String,
    enabled: Boolean,
    onClick: () -> Unit,
    primary: Boolean = false,
) {
    // The primary button is 56 dp against 48 dp for the others.
    IconButton(onClick, Modifier.size(if (primary) 56.dp else transportButtonSize), enabled) {
        // Disabled wins over primary, so a disabled play button is grey rather than tinted.
        Icon(icon, contentDescription, tint = if (!enabled) Pose.textDisabled else if (primary) Pose.primary else LocalContentColor.current)
    }
}

/**
 * The floating transport bar, laid out left to right: back, show frame, play/pause, forward, slow
 * motion and speed. The enabled flag gates every button together.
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
    // The label and icon follow isPlaying, so the middle button offers the opposite of the current
    // state.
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
    // remember keeps the open flag across recompositions. It resets to closed whenever the bar
    // leaves the composition.
    var speedsOpen by remember {
        mutableStateOf(
            value = false,
        )
    }
    // A card at 82% opacity with a faint border, so the bar stays readable over video without
    // hiding it.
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
            // Because mergeDescendants is false, each button stays its own accessibility node,
            // while the surface adds a description and a pane title.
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
            // The caller receives a signed Duration, here minus one second.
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
            // Despite the SkipNext icon, this button seeks only one second forward, the same step
            // as the back button.
            TransportIconButton(
                icon = Icons.Rounded.SkipNext,
                contentDescription = t(
                    "Forward one second",
                    "前进 1 秒",
                ),
                enabled = enabled,
                onClick = { onSeek( seekStep,) },
            )
            // The slow-motion segment is entirely up to the caller; this button only fires
            // onSlowMotion.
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
                // A plain Box rather than an IconButton, so it can show the speed as text.
                // Role.Button restores button semantics, and clipping before clickable keeps the
                // ripple circular.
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
                            // The button only opens the menu. Closing happens through dismissal or
                            // picking a speed.
                            speedsOpen = true
                        }
                        .semantics {
                            contentDescription = t(
                                "Speed",
                                "速度",
                            )
                            // This uses the raw Float text, so 1.0f is announced as "1.0×" while
                            // the visible label reads "1×".
                            stateDescription = "${speed}×"
                        },
                    contentAlignment = Alignment.Center,
                ) {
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
                // The menu is anchored to the enclosing Box, so it opens at the speed button.
                DropdownMenu(
                    expanded = speedsOpen,
                    onDismissRequest = { speedsOpen = false },
                ) {
                    // Speeds are listed in the caller's order, and an empty list opens an empty
                    // menu. Picking one closes the menu first, then reports the value through
                    // onSpeed.
                    for (value in speeds) {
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
                                    // The check relies on exact Float equality, so a current speed
                                    // that is not exactly one of the listed values marks no item.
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

/** Speed button label: 1×, 1.2×, 0.8× (no trailing zero). */
fun playerSpeedLabel(speed: Float): String =
    (if (speed % 1f == 0f) speed.toInt().toString() else speed.toString()) + "×"
