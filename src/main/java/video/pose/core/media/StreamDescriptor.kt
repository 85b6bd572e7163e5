package video.pose.core.media

/**
 * Immutable identity for one continuous recorder session.
 */
data class StreamDescriptor(
    val streamId: String,
    val cameraId: String,
    val executionId: Long,
    val status: StreamStatus,
    val codecMime: String,
    val audioEnabled: Boolean,
    val bootId: String,
    val startedElapsedMs: Long,
    val endedElapsedMs: Long?,
    val payloadJson: String = "{}",
)
