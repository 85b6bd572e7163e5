package video.pose.app.chat

/** A playable normalized TTS clip. */
data class TtsClip(
    val mime: String,
    val sha256: String,
    val size: Long,
    val bytes: ByteArray,
    val cached: Boolean,
)
