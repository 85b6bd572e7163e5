/*
 * Sealed choice of which day's summary is wanted: by a LocalDate, or by a start time in
 * milliseconds.
 */
package video.pose.app.summary

import java.time.LocalDate

/**
 * 要引导哪一天的摘要。
 *
 * - [Date]：按日期指定的天级摘要。
 * - [Local]：按本地日期指定的一天。
 * - [Start]：按起始毫秒指定。
 */
sealed interface SummaryWanted {
    data class Date(val date: LocalDate) : SummaryWanted

    data class Local(val date: LocalDate) : SummaryWanted

    data class Start(val startMs: Long) : SummaryWanted
}
