/*
 * Defines, as one closed set, every kind of row a day summary page can hold: the data objects are
 * single rows with no data, while the data classes carry their own values.
 */
package video.pose.app.ui.summary

import video.pose.app.summary.DaySummaryPoint

/** The rows of a day summary page. */
internal sealed interface PageRow {
    data object Title : PageRow
    data object Meta : PageRow
    data object Overview : PageRow
    data class Section(val text: String) : PageRow
    data class Point(val point: DaySummaryPoint, val key: String, val first: Boolean) : PageRow
    data class Notice(val banner: Banner) : PageRow
    data object Translating : PageRow
    data class Person(val name: String, val first: Boolean) : PageRow
    /**
     * Unlike Point, this row carries no first flag.
     */
    data class PersonPoint(val point: DaySummaryPoint, val key: String) : PageRow
    data class Action(val number: Int, val text: String) : PageRow
    data object Footer : PageRow
}
