package video.pose.app.summary

// Entity counts of one day, per type.
data class DaySummaryCounts(
    val messages: Int,
    val voices: Int,
    val recordings: Int,
    val audio: Int,
    val demos: Int = 0,
    val voiceovers: Int = 0,
    val marks: Int = 0,
    val notes: Int = 0,
)
