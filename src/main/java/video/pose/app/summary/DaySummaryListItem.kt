/*
 * Immutable data class holding one day's summary entry: a millisecond range, calendar day and
 * zone, language fields, title and overview text, optional counts and an update time.
 */
package video.pose.app.summary

import java.time.LocalDate
import java.time.ZoneId

data class DaySummaryListItem(
    val dayStartMs: Long,
    val dayEndMs: Long,
    val day: LocalDate,
    val tz: ZoneId,
    val sourceLang: String?,
    val lang: String?,
    val translated: Boolean,
    val title: String,
    val overview: String,
    val counts: DaySummaryCounts?,
    val origin: String,
    val updatedAt: Long
)
