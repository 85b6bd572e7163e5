package video.pose.app.captions

/** The translation of a caption track. */
data class CaptionTranslation(
    val lang: String,
    val status: CaptionStatus,
    val cues: List<CaptionCue>?,
)
