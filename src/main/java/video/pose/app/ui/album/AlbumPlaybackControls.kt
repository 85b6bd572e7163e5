/*
 * Renders the playback bar under an album video. It shows elapsed time, a seek slider and the
 * duration; an optional strip of available, unavailable and still-arriving spans; a row of
 * restart, skip, play/pause and sound buttons; and notice lines below. Everything shown is read
 * from a PlaybackControlsState, and every user action leaves through a PlaybackControlsActions
 * callback. The only local state is the slider's in-progress drag value. Skip presses and slider
 * releases pass their candidate position through state.seekTarget, and nothing is sent when that
 * returns null.
 */
package video.pose.app.ui.album

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.material.icons.rounded.VolumeOff
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import video.pose.app.ui.formatElapsed
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

/**
 * The touch-first playback controls with a ±5 s skip.
 */
@Composable
fun AlbumPlaybackBar(
    state: PlaybackControlsState,
    actions: PlaybackControlsActions,
    modifier: Modifier = Modifier,
) {
    // Stacks four parts top to bottom: the time row, the region strip, the button row, then the
    // notice lines.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .background(Pose.videoChip)
                .padding(horizontal = Pose.gutter, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                formatElapsed(state.positionMs),
                style = MaterialTheme.typography.labelMedium,
                color = Pose.onVideo,
            )
            Box(
                modifier = Modifier.weight(1f).padding(horizontal = 10.dp),
            ) {
                SeekBar(state, actions.seek)
            }
            // An unknown duration shows a placeholder. While more of the recording may arrive, a
            // "+" is appended so the time reads as a lower bound.
            Text(
                state.durationMs?.let { duration ->
                    formatElapsed(duration) + if (state.pendingTail) "+" else ""
                } ?: "–:––",
                style = MaterialTheme.typography.labelMedium,
                color = Pose.onVideo,
                modifier =
                    Modifier.semantics {
                        // Tells accessibility services whether the spoken duration is final, which
                        // sighted users infer from the "+".
                        stateDescription =
                            if (state.pendingTail) {
                                t("Available so far", "目前可用")
                            } else {
                                t("Available", "可用")
                            }
                    },
            )
        }
        // Usually draws nothing; it appears only when there is something beyond a plain fully
        // available recording.
        Timeline(state)
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Restart is always enabled, unlike the skips, which follow state.seekEnabled.
            IconControl(Icons.Rounded.Replay, t("Restart", "重新播放"), true, actions.restart)
            // The candidate may fall outside the recording, for example 3000 − 5000 = −2000 ms;
            // seekTarget decides whether and where to seek, and a null result means the press does
            // nothing.
            TextControl(
                "−5 s",
                t("Back 5 seconds", "后退 5 秒"),
                state.seekEnabled,
            ) { state.seekTarget(state.positionMs - SKIP_MS)?.let(actions.seek) }
            // The gold primary play/pause action.
            Box(
                modifier =
                    Modifier
                        .size(68.dp)
                        .clip(CircleShape)
                        .background(Pose.gold)
                        .border(1.5.dp, Pose.goldEdge, CircleShape)
                        .clickable(
                            role = Role.Button,
                            onClick = if (state.playing) actions.pause else actions.resume,
                        ),
                contentAlignment = Alignment.Center,
            ) {
                // Reads the same playing flag as the click handler, so the icon and the action it
                // triggers always match.
                Icon(
                    if (state.playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                    contentDescription =
                        if (state.playing) {
                            t("Pause", "暂停")
                        } else {
                            t("Resume", "继续播放")
                        },
                    modifier = Modifier.size(34.dp),
                    tint = Pose.onGold,
                )
            }
            TextControl(
                "+5 s",
                t("Forward 5 seconds", "前进 5 秒"),
                state.seekEnabled,
            ) { state.seekTarget(state.positionMs + SKIP_MS)?.let(actions.seek) }
            // The when is exhaustive over PlaybackSound. Only MUTED and ON get a button, and each
            // button requests the opposite of the current sound setting.
            when (state.sound) {
                PlaybackSound.MUTED -> IconControl(
                    Icons.Rounded.VolumeOff,
                    t("Turn sound on", "打开声音"),
                    true,
                ) { actions.sound(true) }
                PlaybackSound.ON -> IconControl(
                    Icons.Rounded.VolumeUp,
                    t("Turn sound off", "关闭声音"),
                    true,
                ) { actions.sound(false) }
                // No sound control: an empty slot of the same size keeps the layout.
                PlaybackSound.UNAVAILABLE_IN_REPLAY,
                PlaybackSound.NONE_RECORDED,
                -> Box(Modifier.size(56.dp))
            }
        }
        // Each notice gets its own centred line, so an empty list adds no height below the
        // buttons.
        playbackLines(state).forEach { line ->
            Text(
                line,
                style = MaterialTheme.typography.bodySmall,
                color = Pose.onVideo,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            )
        }
    }
}

/**
 * Shared by both skip buttons, so changing it changes the step in both directions.
 */
internal const val SKIP_MS = 5_000L

/** The notice lines shown beneath the controls. */
internal fun playbackLines(state: PlaybackControlsState): List<String> =
    buildList {
        // The order of these checks fixes the order in which notices appear on screen.
        if (PlaybackNotice.YIELDED_TO_CAPTURE in state.notices) {
            add(AlbumCopy.YIELDED_TO_CAPTURE)
        }
        if (PlaybackNotice.SHORTENED in state.notices) add(AlbumCopy.SHORTENED)
        if (state.unavailable.isNotEmpty()) {
            add(
                t(
                    "Part of this recording is unavailable and is not played.",
                    "这段录像的一部分不可用，不会播放。",
                ),
            )
        }
        if (state.pendingTail) {
            add(
                t(
                    "More of this recording may still arrive.",
                    "这段录像可能还有更多内容。",
                ),
            )
        }
        // MUTED and ON add no line, because the sound button already shows that state.
        when (state.sound) {
            PlaybackSound.UNAVAILABLE_IN_REPLAY -> add(AlbumCopy.RIDER_NO_SOUND)
            PlaybackSound.NONE_RECORDED -> add(AlbumCopy.NO_AUDIO)
            PlaybackSound.MUTED, PlaybackSound.ON -> Unit
        }
    }

@Composable
private fun SeekBar(
    state: PlaybackControlsState,
    onSeek: (Long) -> Unit,
) {
    // Holds the thumb value while a drag is in progress, so the thumb follows the finger instead
    // of the playback position; null means no drag.
    var dragged by remember { mutableStateOf<Float?>(null) }
    // A null or zero duration becomes 1, so the slider still gets a non-empty range of 0..1.
    val duration = (state.durationMs ?: 0L).coerceAtLeast(1L).toFloat()
    // Clamps the playback position into the range. For example, 7000 ms against a 6000 ms duration
    // puts the thumb at the end instead of outside the track.
    val position = (dragged ?: state.positionMs.coerceIn(0L, duration.toLong()).toFloat())
    // Seeks once, on release, rather than on every move, and then clears the drag so the thumb
    // returns to tracking playback.
    Slider(
        value = position,
        onValueChange = { dragged = it },
        onValueChangeFinished = {
            dragged?.let { target -> state.seekTarget(target.toLong())?.let(onSeek) }
            dragged = null
        },
        valueRange = 0f..duration,
        enabled = state.seekEnabled,
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .semantics { contentDescription = t("Seek", "进度") },
        colors =
            SliderDefaults.colors(
                thumbColor = Pose.gold,
                activeTrackColor = Pose.gold,
                inactiveTrackColor = Pose.outline,
                disabledThumbColor = Pose.textDisabled,
                disabledActiveTrackColor = Pose.textDisabled,
                disabledInactiveTrackColor = Pose.divider,
            ),
    )
}

/**
 * The progress bar as a region map: available parts, unavailable spans and a pending tail.
 */
@Composable
private fun Timeline(state: PlaybackControlsState) {
    // Without a positive duration there is no scale to size the spans against.
    val duration = state.durationMs?.takeIf { it > 0 } ?: return
    // A fully available recording with no pending tail needs no map, since the slider already
    // covers it.
    if (state.unavailable.isEmpty() && !state.pendingTail) return
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp)),
        verticalAlignment = Alignment.Top,
    ) {
        // The cursor marks how far the row has been drawn. Spans are sorted by start and clamped
        // to begin at the cursor, so overlapping spans are not painted twice. Example: with a
        // duration of 10000 and spans 2000–4000 and 3000–6000, the row gets available 0–2000,
        // unavailable 2000–4000, then unavailable 4000–6000 (the second span's start clamped to
        // 4000).
        var cursor = 0L
        state.unavailable.sortedBy { it.fromMs }.forEach { span ->
            val from = span.fromMs.coerceIn(cursor, duration)
            val to = span.toMs.coerceIn(from, duration)
            if (from > cursor) {
                Box(Modifier.weight((from - cursor).toFloat()).height(4.dp).background(Pose.primary))
            }
            if (to > from) {
                Box(Modifier.weight((to - from).toFloat()).height(4.dp).background(Pose.warning))
            }
            cursor = to
        }
        // Paints whatever follows the last span as available; in the example above that is
        // 6000–10000, with weight 4000.
        if (duration > cursor) {
            Box(Modifier.weight((duration - cursor).toFloat()).height(4.dp).background(Pose.primary))
        }
        if (state.pendingTail) {
            // Adds a grey tail sized to the duration. For example, 8000 gives a weight of 1001
            // against 8000 for the recording, about an eleventh of the row.
            Box(Modifier.weight(duration / 8f + 1f).height(4.dp).background(Pose.textDisabled))
        }
    }
}

/**
 * A round 56 dp tap target holding a 28 dp icon. When disabled, clicks are ignored and the icon is
 * greyed.
 */
@Composable
private fun IconControl(
    icon: ImageVector,
    description: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Box(
        modifier =
            Modifier
                .size(56.dp)
                .clip(CircleShape)
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            icon,
            contentDescription = description,
            modifier = Modifier.size(28.dp),
            tint = if (enabled) Pose.onVideo else Pose.textDisabled,
        )
    }
}

/**
 * Like IconControl, but shows a short text label and grows with the label's width beyond 56 dp.
 */
@Composable
private fun TextControl(
    text: String,
    description: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The semantic description gives screen readers the full phrase in place of the terse visible
    // label.
    Box(
        modifier =
            Modifier
                .heightIn(min = 56.dp)
                .widthIn(min = 56.dp)
                .clip(CircleShape)
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            style = MaterialTheme.typography.labelLarge,
            color = if (enabled) Pose.onVideo else Pose.textDisabled,
        )
    }
}
