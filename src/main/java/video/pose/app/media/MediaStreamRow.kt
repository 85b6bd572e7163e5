/*
 * Holds one stored media stream; its status, endedElapsedMs and endReason are the values endStream
 * sets.
 */
package video.pose.app.media

data class MediaStreamRow(
    val streamId: String,
    val cameraId: String,
    val executionId: Long,
    val status: String,
    val codecMime: String,
    val audioEnabled: Boolean,
    val bootId: String,
    val startedElapsedMs: Long,
    val endedElapsedMs: Long?,
    val endReason: String?,
    val payloadJson: String,
)
