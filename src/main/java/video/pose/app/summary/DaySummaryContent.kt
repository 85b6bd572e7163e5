package video.pose.app.summary

// The content of one day summary: title, overview, points, people and actions.
data class DaySummaryContent(
    val title: String,
    val overview: String,
    val points: List<DaySummaryPoint>,
    val people: List<DaySummaryPerson>,
    val actions: List<String>,
)
