package video.pose.app.calls

/** One recognized word and whether it is final. */
data class CaptionWord(
    val text: String,
    val `final`: Boolean,
)
