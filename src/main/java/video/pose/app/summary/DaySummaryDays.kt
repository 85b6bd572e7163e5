package video.pose.app.summary

import java.time.LocalDate

/**
 * Catalogue of which days have a summary, plus the caller's owner capability, the group's time zone
 * (`null` when none was supplied), the time of the next automatic summary (`nextAutoAt`), and the
 * date that counts as "today" for the group.
 */
data class DaySummaryDays(
    val enabled: Boolean,
    val auto: Boolean,
    val owner: Boolean,
    val timeZone: String?,
    val days: List<DaySummaryDayInfo>,
    val nextAutoAt: Long? = null,
    val today: LocalDate? = null,
)
