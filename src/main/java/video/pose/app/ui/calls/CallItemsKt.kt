/*
 * Renders two expanded parts of the calls list: the full transcript of a history span and the
 * lines of an opened fold. TranscriptBody fetches the transcript once per span id through the
 * parts in LocalCallsParts. It shows the span's preview text until that fetch returns, and keeps a
 * per-span switch between translated and original text. FoldLines writes one summary line per
 * folded call. Neither function closes itself: TranscriptBody calls onCollapse, and FoldLines
 * writes false under its key in openFolds.
 */
package video.pose.app.ui.calls

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.unit.dp
import video.pose.app.calls.HistorySpan
import video.pose.app.calls.SpanTranscript
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose
import androidx.compose.foundation.layout.heightIn
import video.pose.app.calls.CallTimelineEntry

// Loads the span's transcript, picks the text to show, and lays out the body
// with its translation toggle and collapse control.
@Composable
internal fun TranscriptBody(
    span: HistorySpan,
    onCollapse: () -> Unit,
) {
    val parts = LocalCallsParts.current
    // Both states are keyed on span.id, so moving to another span drops the old transcript and
    // resets the switch instead of showing stale text.
    var loaded by remember(span.id) { mutableStateOf<SpanTranscript?>(null) }
    var showOriginal by remember(span.id) { mutableStateOf(false) }
    // Runs again only when span.id changes. If LocalCallsParts is null, loaded stays null and the
    // body keeps the preview or loading text.
    LaunchedEffect(span.id) {
        loaded = parts?.let { it.spans.transcript(span.id, it.spanTranscriptLang()) }
    }
    // A translation counts only when its status is "ready" and its text is not blank. Otherwise
    // the original is shown and no switch appears.
    val translation = loaded?.translation?.takeIf { it.status == "ready" && !it.text.isNullOrBlank() }
    // The status checks come before the blank-text check, so a pending transcript with empty text
    // reads as processing, not as no speech. For example, status "ready", text "hi", a ready
    // translation "你好" and showOriginal false give "你好".
    val text = when {
        loaded == null -> span.transcript?.previewText ?: t("Loading…", "加载中…")
        loaded?.status == "pending" -> t("Processing", "处理中")
        loaded?.status == "failed" -> t("Transcript unavailable", "字幕不可用")
        loaded?.text.isNullOrBlank() -> t("No speech", "无语音")
        translation != null && !showOriginal -> translation.text.orEmpty()
        else -> loaded?.text.orEmpty()
    }
    Column(modifier = Modifier.padding(top = 6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(text, color = Pose.textPrimary, style = MaterialTheme.typography.bodyMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            when {
                translation != null -> {
                    Text(
                        text = t("译", "译"),
                        color = Pose.textSecondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Text(
                        text = if (showOriginal) {
                            t("Show translation", "显示译文")
                        } else {
                            t("Show original", "显示原文")
                        },
                        color = Pose.primary,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.clickable(role = Role.Button) { showOriginal = !showOriginal },
                    )
                }
                // This branch is reached only when no usable translation exists. A pending
                // translation gets a label, and any other status adds nothing beside Collapse.
                loaded?.translation?.status == "pending" -> {
                    Text(
                        text = t("Processing", "处理中"),
                        color = Pose.textSecondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // Collapse is always shown, even while loading or after a failure.
            Text(
                text = t("Collapse", "收起"),
                color = Pose.primary,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.clickable(role = Role.Button, onClick = onCollapse),
            )
        }
    }
}

// Lists the calls of an opened fold, followed by a control that closes the fold again.
@Composable
internal fun FoldLines(fold: CallTimelineEntry.Fold) {
    // Each line joins the time, the length in minutes and who started the call. Missed calls take
    // the record-dot color.
    fold.calls.forEach { c ->
        val sub = "${clock(c.at)} · ${t("{n} min", "{n} 分钟", "n" to c.minutes)}" +
            " · ${c.starter}"
        Text(
            sub, style = MaterialTheme.typography.bodySmall,
            color = if (c.missed) Pose.recordDot else Pose.textSecondary,
            modifier = Modifier.padding(start = 8.dp, top = 2.dp),
        )
    }
    // The padding comes after clickable, so the padded area is part of the 32dp-minimum tap
    // target.
    Text(
        t("Collapse", "收起"), style = MaterialTheme.typography.labelMedium,
        color = Pose.primary,
        modifier = Modifier
            .heightIn(min = 32.dp)
            .clickable(role = Role.Button) { openFolds[fold.key] = false }
            .padding(start = 8.dp, top = 4.dp),
    )
}
