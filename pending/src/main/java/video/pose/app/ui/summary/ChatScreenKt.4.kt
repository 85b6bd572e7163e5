package video.pose.app.ui.summary

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Article
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.Psychology
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.RecordVoiceOver
import androidx.compose.material.icons.rounded.Summarize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import video.pose.app.summary.ChatCitation
import video.pose.app.summary.ChatState
import video.pose.app.summary.chatStageText
import video.pose.app.summary.daySummaryDateShort
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

private fun openCitation(uriHandler: UriHandler, citation: ChatCitation) {
    // Any failure while opening the link (including a missing web source) is ignored.
    runCatching {
        uriHandler.openUri(citation.web!!.url)
    }
}

/** The title a cited day pill shows. Today's day summary reads as "Today's summary" (or
 *  "Today's memory" for a memory kind) while every other day keeps its dated label.
 *
 *  Both "session_memory" and "memory" count as memory kinds. [today] defaults to the
 *  system clock. */
internal fun dayCitationTitle(kind: String, day: LocalDate, today: LocalDate = LocalDate.now()): String {
    val learned = kind == "session_memory" || kind == "memory"
    val isToday = day == today
    // Order matters: the combined today-and-memory case must come before the plain today case, or
    // memory kinds would read as "Today's summary".
    return when {
        isToday && learned -> t("Today's memory", "今天的记忆")
        isToday -> t("Today's summary", "今天的总结")
        learned -> t("{date} · Memory", "{date} · 记忆", "date" to daySummaryDateShort(day))
        else -> t("{date} · Summary", "{date} · 总结", "date" to daySummaryDateShort(day))
    }
}

/** Line icon for a citation — links use [linkIcon]; content kinds get their own glyph. */
private fun citationIcon(c: ChatCitation, labels: SummaryLabels): ImageVector = when {
    // A link wins over every kind check, so a citation with a link always gets the link glyph
    // whatever its kind.
    c.link != null -> linkIcon(c.link, labels)
    // Kinds match by exact string, so an unknown kind falls through to the web check or the play
    // glyph.
    c.kind == "translation" || c.kind == "talk_text" || c.kind == "message" -> Icons.Rounded.ChatBubbleOutline
    c.kind == "transcript" || c.kind == "run_title" -> Icons.Rounded.PlayArrow
    c.kind == "voiceover" -> Icons.Rounded.RecordVoiceOver
    c.kind == "day_summary" -> Icons.Rounded.Summarize
    c.kind == "web" -> Icons.Rounded.Public
    c.kind == "demo" -> Icons.Rounded.PlayCircle
    c.kind == "mark" -> Icons.Rounded.Flag
    c.kind == "note" -> Icons.Rounded.EditNote
    // Document excerpts and video documents share the article glyph.
    c.kind == "doc_point" || c.kind == "video_doc" -> Icons.AutoMirrored.Rounded.Article
    // A remembered session gets its own glyph.
    c.kind == "session_memory" -> Icons.Rounded.Psychology
    // The user's own recorded voice.
    c.kind == "talk_voice" -> Icons.Rounded.Mic
    // Only reached when the kind matches none of the strings above. A "web" kind is already
    // handled, so this catches unknown kinds that carry a web source.
    c.web != null -> Icons.Rounded.Public
    else -> Icons.Rounded.PlayArrow
}

/** The progress line of the running answer: the finished stages, then the current stage
 *  pulsing. Hidden once the answer has started streaming without any stages. */
@Composable
private fun StageLine(state: ChatState) {
    // Nothing to show when there are no stages and the last turn already carries text.
    val pending = state.turns.lastOrNull()
    // Empty stages with no turns, or with a last turn that has no text yet, still render, as a
    // pulsing "…" placeholder.
    if (state.stages.isEmpty() && pending != null && pending.text.isNotEmpty()) return
    val pulse = rememberInfiniteTransition("stage")
    // Alpha runs 0.4 to 1 in 700 ms, then back in reverse, so one full pulse takes 1400 ms.
    val pulseValue by pulse.animateFloat(
        0.4f,
        1f,
        infiniteRepeatable(tween(700), RepeatMode.Reverse),
        "stage",
    )
    val words = state.stages.map { chatStageText(it) }
    Row(modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // With stages ["a", "b", "c"] this prints "a · b · " unpulsed, then "c" pulses. A single
        // stage skips this part and only pulses.
        if (words.size > 1) {
            Text(
                words.dropLast(1).joinToString(" · ") + " · ",
                color = Pose.textSecondary,
                style = ChatType.small(),
            )
        }
        Text(
            words.lastOrNull() ?: "…",
            color = Pose.textSecondary,
            style = ChatType.small(),
            modifier = Modifier.alpha(pulseValue),
        )
    }
}
