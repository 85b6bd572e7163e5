/*
 * Pairs a name with an ordered list of summary points as an immutable value.
 */
package video.pose.app.summary

data class DaySummaryPerson(
    val name: String,
    val points: List<DaySummaryPoint>
)
