package video.pose.app.ui.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import video.pose.app.calls.HistorySpan
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/** Segment summary: the count plus each segment's start time when there are several, else the single start time. */
fun spanLine(spans: List<HistorySpan>): String =
    if (spans.size > 1) {
        // With three spans this reads "3 segments" followed by the three start times, each
        // separated by " · ".
        t("{n} segments", "{n} \u6bb5", "n" to spans.size) + " · " +
            spans.joinToString(" · ") { clock(it.startedAt ?: 0L) }
    } else {
        // Callers must pass at least one span, because first() throws on an empty list. A missing
        // start time is shown as clock(0).
        clock(spans.first().startedAt ?: 0L)
    }

/** One chip per segment; a chip whose span isn't readable can't be picked (onPick). */
@Composable
private fun SegmentChips(spans: List<HistorySpan>, chosen: Int, onPick: (Int) -> Unit) {
    Row(
        modifier = Modifier.padding(top = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        spans.forEachIndexed { idx, s ->
            val on = idx == chosen
            // Chip labels are 1-based, so index 0 shows "1 · …". An unreadable chip is still drawn
            // and can still be highlighted as chosen, but it ignores taps.
            Text(
                text = "${idx + 1} · ${clock(s.startedAt ?: 0)}",
                color = if (on) Pose.onPrimary else Pose.primary,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier
                    .heightIn(min = 32.dp)
                    .clip(CircleShape)
                    .background(if (on) Pose.primary else Pose.surface)
                    .clickable(role = Role.Button, enabled = s.readable) { onPick(idx) }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            )
        }
    }
}

/** A two-line transcript preview, only when the span's transcript is "ready" AND has a non-blank
 *  preview text. Not-ready / no-preview = no line. */
@Composable
private fun TranscriptLine(span: HistorySpan) {
    // A null transcript or any status other than "ready" leaves this null.
    val transcript = span.transcript.takeIf { it?.status == "ready" }
    // Returning here means the composable emits nothing, taking up no space.
    val preview = transcript?.previewText?.takeIf { it.isNotBlank() } ?: return
    Text(
        text = preview,
        color = Pose.textSecondary,
        style = MaterialTheme.typography.bodySmall,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(top = 6.dp),
    )
}
