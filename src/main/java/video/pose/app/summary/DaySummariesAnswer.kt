package video.pose.app.summary

import java.time.ZoneId

/** Result of a day summaries query. */
data class DaySummariesAnswer(
    val enabled: Boolean,
    val stale: Boolean,
    val pendingVoice: Int,
    val summaries: List<DaySummaryRow>,
    val content: DayContent = DayContent.ENOUGH,
    val window: SummaryDay? = null,
    val homeZone: ZoneId? = null,
    val pendingMedia: Int = 0,
)
