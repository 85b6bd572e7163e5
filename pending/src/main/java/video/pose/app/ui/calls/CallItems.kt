package video.pose.app.ui.calls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import video.pose.app.calls.CallLevel
import video.pose.app.calls.CallTimelineEntry
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

// The call list's labels, status helpers, and the composable that draws one call row.
@Composable
fun CallItem(card: CallTimelineEntry.Card, model: CallsUiModel) {
    // Timeline reader item.
    Row(Modifier.fillMaxWidth().padding(horizontal = Pose.gutter, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top) {
        CallAvatar(name = card.starter)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Meta line: starter · clock.
            Text("${card.starter} · ${clock(card.at)}",
                style = MaterialTheme.typography.labelSmall, color = Pose.textSecondary, maxLines = 1)
            when (card.level) {
                // Live calls get no delete menu; only finished levels are wrapped in one.
                CallLevel.LIVE -> CallLiveBody(card, model)
                // The menu takes a list, here always the single id of this card.
                CallLevel.L3_RECORDING -> CallDeleteMenu(listOf(card.callId)) { onLong -> CallRecordingBody(card, onLong) }
                CallLevel.L2_TRANSCRIPT -> CallDeleteMenu(listOf(card.callId)) { onLong -> CallTranscriptBody(card, onLong) }
                CallLevel.L1_PLAIN -> CallDeleteMenu(listOf(card.callId)) { onLong -> CallPlainBody(card, onLong) }
            }
        }
    }
}

/**
 * Kept at file level, so it is shared by every row and outlives any one composition.
 */
private val openFolds = mutableStateMapOf<String, Boolean>()
/**
 * Defaults to null, so readers must handle having no actions provided.
 */
val LocalCallEntryActions: ProvidableCompositionLocal<CallEntryActions?> = compositionLocalOf<CallEntryActions?> { null }
/**
 * Uses the device locale and default time zone.
 */
private fun clock(ms: Long): String =
    DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(ms))
/**
 * For a 12-minute video call this gives "Video call · 12 min".
 */
fun callTitle(card: CallTimelineEntry.Card): String = t("{kind} · {n} min", "{kind} · {n} 分钟",
    "kind" to callKind(card.video), "n" to card.minutes
)
fun callKind(video: Boolean): String =
    if (video) t("Video call", "视频通话") else t("Voice call", "语音通话")
/**
 * The checks run in priority order, so a call with any span still processing reads "Processing"
 * even if others are pending or partial. With no ended data or no matching span it returns null.
 */
fun callStatus(card: CallTimelineEntry.Card): String? = when {
    card.ended?.spans.orEmpty().any { it.processing } ->
        t("Processing", "处理中")
    card.ended?.spans.orEmpty().any { it.transcript?.status == "pending" } ->
        t("Transcribing", "字幕生成中")
    card.ended?.spans.orEmpty().any { it.archiveStatus == "partial" } ->
        t("Partly available", "部分可用")
    else -> null
}
