/*
 * One summary point's text, with an optional link and lead that default to null.
 */
package video.pose.app.summary

data class DaySummaryPoint(
    val text: String,
    val link: DaySummaryLink? = null,
    val lead: String? = null
)
