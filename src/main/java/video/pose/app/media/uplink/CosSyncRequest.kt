package video.pose.app.media.uplink

/**
 * Everything required to run a stream sync: the stream id, the media uplink target and the
 * temporary credentials.
 */
data class CosSyncRequest(
    val streamId: String,
    val target: CosTarget,
    val credentials: CosCredentials,
)
