package video.pose.app.ui.summary

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Summarize
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import video.pose.app.summary.DaySummaryLink
import video.pose.app.summary.DaySummaryView
import video.pose.app.summary.SummaryTabController
import video.pose.app.summary.SummaryTabState
import video.pose.app.ui.rememberEtaReading
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

// One day page. The body shown depends on the presentation's view; states that already have a page
// render it with a banner, the others show a centered note or action.
//
// [onFoldIn] and [wide] are handed on to the page.
@Composable
private fun SummaryPageBody(
    state: SummaryTabState,
    controller: SummaryTabController,
    labels: SummaryLabels,
    language: String,
    onLanguage: (String) -> Unit,
    open: (DaySummaryLink) -> Unit,
    modifier: Modifier,
    wide: Boolean = false,
    onFoldIn: (() -> Unit)? = null,
) {
    val presentation = state.presentation
    // The page may be null. OFFLINE, FAILED, DEFERRED, TRANSLATING and READY each fall back to a
    // centered message when it is.
    val page = presentation.page
    val day = state.day
    Box(modifier.fillMaxWidth()) {
        when (presentation.view) {
            DaySummaryView.LOADING     -> Centered { Note(if (SummaryStrings.read) "Reading" else "Reading…") }
            DaySummaryView.DISABLED    -> Centered { DisabledLine() }
            DaySummaryView.NO_CONTENT  -> Centered {
                // A null day gives the general hint about where summaries come from, and a set day
                // gives the day-specific "too little" note.
                Note(
                    if (day == null) t("Summaries appear here after you record or chat", "录制、聊天后这里会自动出现总结")
                    else t("Too little on this day", "这天内容太少")
                )
            }
            DaySummaryView.LITTLE      -> Centered { LittleLine() }
            DaySummaryView.WAITING     -> Centered { WaitingState(presentation.waiting) }
            // No summary for this day yet: say so and offer the action.
            DaySummaryView.NOT_MADE    -> Centered {
                // Decorative, since the title below carries the meaning, so accessibility services
                // skip it.
                Icon(
                    Icons.Rounded.Summarize,
                    contentDescription = null,
                    modifier = Modifier.size(56.dp),
                    tint = Pose.textSecondary,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    t("No summary for this day", "这一天还没有总结"),
                    color = Pose.textPrimary,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleLarge,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    notMadeLine(state),
                    color = Pose.textSecondary,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(16.dp))
                // At least 44dp tall, so the tap target stays usable whatever the label length.
                Button(
                    onClick = controller::update,
                    modifier = Modifier.heightIn(min = 44.dp),
                ) { Text(if (SummaryStrings.read) "Generate" else "生成总结") }
            }
            DaySummaryView.GENERATING  -> Centered {
                CircularProgressIndicator(color = Pose.primary)
                Spacer(Modifier.height(16.dp))
                // Read before the null check on progress, so it is called on every recomposition
                // of this branch even though its value is used only when progress is non-null.
                val eta = rememberEtaReading(summaryEtaKey(day), presentation.progress)
                Text(
                    presentation.progress?.let { summaryProgressLine(it, eta) }
                        ?: when {
                            // Without progress, the text only distinguishes today from other days.
                            state.isToday(day) -> t("Summarizing today…", "正在总结今天…")
                            else -> t("Summarizing…", "正在总结…")
                        },
                    color = Pose.textSecondary,
                    style = stateText(),
                )
            }
            // With a page, an offline day keeps its content under a banner whose action calls
            // retry, and the page is told it may still be waiting on a translation; without a page
            // only the retry prompt shows.
            DaySummaryView.OFFLINE     -> if (page == null) Centered {
                Text(t("Can't connect", "无法连接"), color = Pose.textSecondary, style = stateText())
                TextButton(onClick = controller::retry) { Text(SummaryStrings.reconnect) }
            } else SummaryPageBodyPage(
                state = state,
                page = page,
                labels = labels,
                language = language,
                onLanguage = onLanguage,
                open = open,
                wide = wide,
                controller = controller,
                onFoldIn = onFoldIn,
                banner = Banner(t("Can't connect", "无法连接"), t("Retry", "重试"), controller::retry),
                waitingTranslation = true,
            )
            // A failed day retries through update, not retry, so both the button and the banner
            // re-run generation rather than reconnecting.
            DaySummaryView.FAILED      -> if (page == null) Centered {
                Note(t("Couldn't generate", "生成失败"))
                TextButton(onClick = controller::update) { Text(SummaryStrings.retry) }
            } else SummaryPageBodyPage(
                state = state,
                page = page,
                labels = labels,
                language = language,
                onLanguage = onLanguage,
                open = open,
                wide = wide,
                controller = controller,
                onFoldIn = onFoldIn,
                banner = Banner(t("Couldn't generate", "生成失败"), t("Retry", "重试"), controller::update),
            )
            // This banner has no action label and an empty click handler, so it only informs.
            DaySummaryView.DEFERRED    -> if (page == null) Centered { Note(SummaryStrings.deferredPlaceholder) } else SummaryPageBodyPage(
                state = state,
                page = page,
                labels = labels,
                language = language,
                onLanguage = onLanguage,
                open = open,
                wide = wide,
                controller = controller,
                onFoldIn = onFoldIn,
                banner = Banner(t("Will be generated later", "稍后自动生成"), null) {},
            )
            // While translating, the current page stays shown with the translating flag set.
            DaySummaryView.TRANSLATING,
            DaySummaryView.READY       -> if (page == null) Centered { Note(SummaryStrings.noSummary) } else SummaryPageBodyPage(
                state = state,
                page = page,
                labels = labels,
                language = language,
                onLanguage = onLanguage,
                open = open,
                wide = wide,
                controller = controller,
                onFoldIn = onFoldIn,
                banner = null,
                translating = presentation.view == DaySummaryView.TRANSLATING,
            )
        }
    }
}
