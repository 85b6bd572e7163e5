package video.pose.app.captions

/** One transcript cue: milliseconds and text. */
data class VideoDocLine(
    val ms:   Long,
    val text: String,
)
