/*
 * Pairs a stream id with the elapsed-clock time its timing was finalised.
 */
package video.pose.app.media

data class MediaStreamTimingFinalRow(
    val streamId: String,
    val finalisedElapsedMs: Long,
)
