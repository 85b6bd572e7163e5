/*
 * Pairs a view with an optional page; progress defaults to null and waiting to 0.
 */
package video.pose.app.summary

data class DaySummaryPresentation(
    val view: DaySummaryView,
    val page: DaySummaryPage? = null,
    val progress: Int? = null,
    val waiting: Int = 0
)
