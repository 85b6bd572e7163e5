/*
 * Records why a stream's timing is untrusted, storing the reason's wire form with the elapsed
 * clock, after confirming that the stream exists.
 */
package video.pose.app.media

import video.pose.core.media.TimingUntrustedReason

internal suspend fun RoomMediaIndex.invalidateStreamTimingChecked(
    recordedElapsedMs: Long,
    streamId: String,
    reason: TimingUntrustedReason,
) {
    require(recordedElapsedMs >= 0L) { "invalid invalidation clock" }
    checkNotNull(dao.stream(streamId)) { "invalidation requires a stream: $streamId" }
    dao.insertStreamTimingInvalid(
        MediaStreamTimingInvalidRow(streamId, reason.wire, recordedElapsedMs)
    )
}
