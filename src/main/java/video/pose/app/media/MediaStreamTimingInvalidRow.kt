/*
 * Stores a stream id, a reason text and the elapsed-clock time it was recorded.
 */
package video.pose.app.media

data class MediaStreamTimingInvalidRow(
    val streamId: String,
    val reason: String,
    val recordedElapsedMs: Long,
)
