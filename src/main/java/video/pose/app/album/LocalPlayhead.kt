package video.pose.app.album

/**
 * Playback position of one camera: the stream being played, its source
 * timestamp, whether it is playing and at what speed.
 */
data class LocalPlayhead(
    val cameraId: String,
    val streamId: String?,
    val sourcePtsUs: Long?,
    val playing: Boolean,
    val speed: Float,
    val durationUs: Long? = null,
)
