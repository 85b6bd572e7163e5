package video.pose.app.album

/** Playback moment of a cue card. */
data class CuePosition(
    val cameraId: String,
    val streamId: String,
    val sourcePtsUs: Long,
    val riderId: String? = null,
)
