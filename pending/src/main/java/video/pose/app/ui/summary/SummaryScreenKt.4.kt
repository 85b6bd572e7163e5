package video.pose.app.ui.summary

import androidx.compose.runtime.Composable
import java.time.ZoneId
import video.pose.app.summary.DaySummaryLink
import video.pose.app.summary.DaySummaryPage
import video.pose.app.summary.SummaryDay
import video.pose.app.summary.SummaryTabController
import video.pose.app.summary.SummaryTabState
import video.pose.app.summary.dayOf
import video.pose.app.summary.daySummaryClock
import video.pose.app.summary.sameOffset
import video.pose.app.summary.zoneLabel
import video.pose.app.ui.t

@Composable
private fun SummaryPageBodyPage(
    state: SummaryTabState,
    page: DaySummaryPage?,
    labels: SummaryLabels,
    language: String,
    onLanguage: (String) -> Unit,
    open: (DaySummaryLink) -> Unit,
    wide: Boolean,
    controller: SummaryTabController,
    onFoldIn: () -> Unit,
    banner: Banner,
    translating: Boolean = false,
    offline: Boolean = false,
) {
    SummaryPage(
        state,
        page!!,
        labels,
        language,
        onLanguage,
        open,
        banner,
        translating,
        offline,
        wide,
        controller::update,
        onFoldIn,
    )
}

/** The line shown when there is no summary to read: auto update turned off, the time today's
 *  summary will be made automatically, or that the day is not summarized yet. */
fun notMadeLine(state: SummaryTabState): String {
    // Auto update being off wins over any scheduled time.
    if (!state.auto) return t("Auto update is off", "自动更新已关闭")
    val at = state.nextAutoAt
    val today = state.today
    // Only the day that is today gets a time; a missing next run or today falls through to "Not
    // summarized yet".
    if (at != null && today != null && state.isToday(state.day)) {
        val clock = daySummaryClock(at, state.zone)
        // The run's day is judged in homeZone while its clock is shown in state.zone; any day
        // other than today is worded as tomorrow.
        return if (dayOf(at, state.homeZone) == today) {
            t("Made automatically at {clock}", "将在 {clock} 自动生成", "clock" to clock)
        } else {
            t("Made automatically tomorrow at {clock}", "将在明天 {clock} 自动生成", "clock" to clock)
        }
    }
    return t("Not summarized yet", "还没有总结")
}

/** Label of the zone a day was summarized in, or null when the day is provisional or its zone
 *  has the viewer's offset at [nowMs]. */
fun dayZoneLabel(day: SummaryDay, viewer: ZoneId, nowMs: Long = System.currentTimeMillis()): String? =
    if (day.provisional || sameOffset(day.zone, viewer, nowMs)) null else zoneLabel(day.zone)
