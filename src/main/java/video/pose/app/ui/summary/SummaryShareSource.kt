/*
 * A plain holder that groups a day's summary content with its group, channel, date and start
 * milliseconds.
 */
package video.pose.app.ui.summary

import java.time.LocalDate

import video.pose.app.summary.DaySummaryContent

class SummaryShareSource(
    val group: String,
    val channel: String,
    val day: LocalDate,
    val dayStartMs: Long,
    val content: DaySummaryContent,
)
