package video.pose.app.captions

/**
 * One track's slice of the answer.
 *
 * `owner` + `streamId` identify the track.
 */
data class CaptionItem(
    val owner: String,
    val streamId: String,
    val status: CaptionStatus,
    val reason: String?,
    val lang: String?,
    val cues: List<CaptionCue>?,
    val translation: CaptionTranslation?,
)
