package video.pose.app.ui.talk.schedule

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import video.pose.app.chat.ScheduleMath
import video.pose.app.ui.t
import video.pose.app.ui.album.rememberCallRunEntries
import video.pose.app.ui.media.SessionRecordings
import video.pose.app.ui.media.SessionWindow
import video.pose.app.ui.talk.TalkModel
import video.pose.app.ui.theme.Pose

/**
 * The local's default is null: a sheet given no payload by its opener has no
 * recordings line.
 */
val LocalScheduleRecordings = staticCompositionLocalOf<ScheduleRecordingsDoor?> { null }

/**
 * A line opening the recordings of a started, not cancelled session of the
 * selected group. Shown only where a [ScheduleRecordingsDoor] is provided.
 */
@Composable
fun ScheduleRecordingsRow(
    schedule: ScheduleMath.Effective,
    talk: TalkModel,
    nowMs: Long,
    inset: Dp = 16.dp,
) {
    // A cancelled or not yet started session has no recordings line.
    if (schedule.cancelled) return
    if (nowMs < schedule.startMs) return
    val hostActivity = LocalScheduleRecordings.current ?: return

    // Without an open group there is no session to browse; the door has nowhere
    // to open to.
    val group = talk.groups.firstOrNull { it.selected }?.id ?: return
    // The window spans from the session's start to the end ScheduleMath gives for it.
    val window = SessionWindow(group, schedule.startMs, ScheduleMath.endMs(schedule))

    val callRuns = rememberCallRunEntries(talk)
    // Collection follows the lifecycle and pauses below STARTED; a StateFlow supplies its current
    // value at once.
    val clips = hostActivity.clips.collectAsStateWithLifecycle().value
    // Keyed on clips, call runs and window only, so a change of nowMs alone reuses the last count.
    val count = remember(clips, callRuns, window) {
        SessionRecordings.count(clips, callRuns, window)
    }

    // The window that was counted is the same one opened.
    RecordingsLine(count, inset) { hostActivity.open(window) }
}

/**
 * An empty recordings set still opens; the count is only shown when positive.
 */
@Composable
private fun RecordingsLine(
    count: Int,
    inset: Dp,
    onOpen: () -> Unit,
) {
    val label = if (count > 0) {
        // For a count of 3 this reads "Recordings · 3".
        t("Recordings · {n}", "录像 · {n}", "n" to count)
    } else {
        t("Recordings", "录像")
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(onClick = onOpen)
            .semantics(mergeDescendants = true) {
                role = Role.Button
                contentDescription = label
            }
            .padding(horizontal = inset),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Rounded.VideoLibrary,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Pose.textSecondary,
        )
        Spacer(Modifier.width(12.dp))
        Text(
            text = label,
            color = Pose.textPrimary,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.weight(1f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Icon(
            imageVector = Icons.Rounded.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Pose.textTertiary,
        )
    }
}
