/*
 * Pairs a stream id with the epoch-millisecond time it was acknowledged.
 */
package video.pose.app.media

data class MediaStreamTimingInvalidAckRow(
    val streamId: String,
    val acknowledgedAtEpochMs: Long,
)
