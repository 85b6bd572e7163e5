package video.pose.app.ui.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import video.pose.app.calls.CallTimelineEntry
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

// Transcript card of an ended call: a long press runs onLong, a tap opens or closes the transcript once it is ready.
@Composable
private fun CallTranscriptBody(card: CallTimelineEntry.Card, onLong: () -> Unit) {
    // Callers must only pass a card with at least one span whose transcript is ready or pending.
    // With none, including a null ended, first throws NoSuchElementException. The first matching
    // span wins, even a pending one ahead of a ready one.
    val span = card.ended?.spans.orEmpty().first {
        it.transcript?.status == "ready" || it.transcript?.status == "pending"
    }
    val status = span.transcript?.status
    val ready = status == "ready"
    // Keyed on callId, so the open state resets to closed when this slot shows a different call.
    val expanded = remember(card.callId) { mutableStateOf(false) }
    val title = callTitle(card)
    val label = if (ready) t("Transcript", "字幕记录") else t("Transcribing", "字幕生成中")
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Pose.cardRadius))
            .background(Pose.primaryTint)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Row(
            modifier = Modifier.combinedClickable(
                role = Role.Button,
                onLongClick = onLong,
                onClick = {
                    if (ready) expanded.value = !expanded.value
                },
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the title take only what the icon leaves, so a long title is cut to
            // one line.
            Text(
                text = "$title · $label",
                modifier = Modifier.weight(1f),
                color = Pose.textPrimary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium,
            )
            if (ready) {
                Icon(
                    Icons.Rounded.ExpandMore,
                    contentDescription = null,
                    tint = Pose.textSecondary,
                )
            }
        }
        if (expanded.value) {
            // The body gets its own way to close itself.
            TranscriptBody(span) { expanded.value = false }
        }
    }
}
