package video.pose.core.media

/**
 * A stream veto still to be delivered, with the camera, execution and boot
 * of the stream it belongs to.
 */
data class PendingStreamVeto(
    val streamId: String,
    val cameraId: String,
    val executionId: Long,
    val bootId: String,
    val invalid: StreamTimingInvalid,
)
