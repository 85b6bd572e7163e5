package video.pose.app.ui.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import video.pose.app.calls.CallTimelineEntry
import video.pose.app.calls.HistorySpan
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

@Composable
private fun CallRecordingBody(card: CallTimelineEntry.Card, onLong: () -> Unit) {
    // Spans that are neither readable nor processing are dropped, so "encrypted" never shows in
    // this card's summary line. At least one span must pass this filter, or first() below throws.
    val spans = (card.ended?.spans.orEmpty()).filter { it.readable || it.processing }
    // Both states are keyed on callId so a reused slot shows a different call with the first span
    // selected and playback stopped.
    val chosen = remember(card.callId) { mutableStateOf(0) }
    val playing = remember(card.callId) { mutableStateOf(false) }
    // Falls back to the first span when the stored index no longer fits, e.g. after the list
    // shrinks.
    val span = spans.getOrNull(chosen.value) ?: spans.first()
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Pose.cardRadius))
                .background(Pose.primaryTint)
                .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Row(
            modifier =
                Modifier.combinedClickable(
                    role = Role.Button,
                    onClick = {
                        if (span.readable) playing.value = !playing.value
                    },
                    onLongClick = onLong,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    text = callTitle(card) + (callStatus(card)?.let { " · $it" }.orEmpty()),
                    style = MaterialTheme.typography.bodyMedium,
                    color = Pose.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = spanLine(spans),
                    style = MaterialTheme.typography.bodySmall,
                    color = Pose.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The spinner replaces the play icon while any span is still processing and not yet
            // readable, even if the selected span is readable.
            if (spans.any { it.processing && !it.readable }) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                    color = Pose.textSecondary,
                )
            } else {
                Icon(
                    imageVector = Icons.Rounded.PlayArrow,
                    contentDescription = t("Play", "播放"),
                    tint = if (span.readable) Pose.primary else Pose.textDisabled,
                )
            }
        }
        if (spans.size > 1) {
            // Picking a chip also starts playback, so one tap switches and plays.
            SegmentChips(spans, chosen.value) {
                chosen.value = it
                playing.value = true
            }
        }
        // If the picked span is not readable, playing stays true but no player is shown.
        if (playing.value && span.readable) {
            LocalCallsParts.current?.let { parts ->
                SpanPlayer(parts, span.id)
            }
        }
        TranscriptLine(span)
    }
}

/**
 * Each span becomes "who when what", joined by " · ". Processing is checked before readable, so a
 * span with both flags reads "processing".
 */
fun spanLine(spans: List<HistorySpan>): String =
    spans.joinToString(" · ") { span ->
        val who = span.agentName ?: "?"
        val when_ = relativeTime(span.startedAt)
        val what =
            when {
                span.processing -> t("processing", "处理中")
                span.readable -> humanDuration(span.durationMs)
                else -> t("encrypted", "已加密")
            }
        "$who $when_ $what"
    }

@Composable
private fun SegmentChips(
    spans: List<HistorySpan>,
    chosen: Int,
    onPick: (Int) -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        spans.forEachIndexed { i, span ->
            val selected = i == chosen
            Box(
                modifier =
                    Modifier
                        .clip(RoundedCornerShape(Pose.cardRadius))
                        .background(if (selected) Pose.primary else Pose.primarySoft)
                        .clickable { onPick(i) }
                        .padding(horizontal = 10.dp, vertical = 5.dp),
            ) {
                // Blank names show "?" here, while spanLine replaces only a null name.
                Text(
                    text = span.agentName?.takeIf { it.isNotBlank() } ?: "?",
                    style = MaterialTheme.typography.labelMedium,
                    color = if (selected) Pose.onPrimary else Pose.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

@Composable
private fun TranscriptLine(span: HistorySpan) {
    // With no non-blank transcript, this draws nothing.
    val text = span.transcript?.takeIf { it.isNotBlank() } ?: return
    val parts = LocalCallsParts.current
    // Keyed on span.id so switching spans collapses the transcript again.
    var show by remember(span.id) { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = if (show) text else transcriptPreview(text),
            style = MaterialTheme.typography.bodySmall,
            color = Pose.textPrimary,
            modifier = Modifier.weight(1f),
        )
        if (span.transcriptTruncated) {
            Text(
                text = "…",
                color = Pose.textSecondary,
                modifier =
                    Modifier
                        .clip(RoundedCornerShape(Pose.cardRadius))
                        .clickable(enabled = parts != null) { parts?.let { appViewModel.viewSpanTranscript(span) { show = true } } }
                        .padding(horizontal = 6.dp),
            )
        }
    }
}

/** Collapses a multi-line transcript onto a single line. */
private fun transcriptPreview(text: String): String =
    text.trim().replace(Regex("\\s*\\n\\s*"), " — ")
