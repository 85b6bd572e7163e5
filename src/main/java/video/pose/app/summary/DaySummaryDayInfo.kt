package video.pose.app.summary

import java.time.LocalDate
import java.time.ZoneId

// The entry state of one day: `made` — the summary exists; `shown` defaults to
// made days and days with enough content.
data class DaySummaryDayInfo(
    val dayStartMs: Long,
    val content: DayContent,
    val made: Boolean,
    val shown: Boolean = made || content == DayContent.ENOUGH,
    val day: LocalDate? = null,
    val dayEndMs: Long? = null,
    val tz: ZoneId? = null,
)
