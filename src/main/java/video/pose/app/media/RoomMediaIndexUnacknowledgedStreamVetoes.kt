/*
 * Builds a page of pending stream vetoes by reading unacknowledged timing invalidations after a
 * cursor stream id and joining each with its stored stream row for camera, execution and boot ids.
 */
package video.pose.app.media

import video.pose.core.media.PendingStreamVeto
import video.pose.core.media.StreamTimingInvalid
import video.pose.core.media.TimingUntrustedReason

internal suspend fun RoomMediaIndex.unacknowledgedStreamVetoes(
    limit: Int,
    afterStreamId: String,
): List<PendingStreamVeto> {
    require(limit > 0) { "limit must be positive" }
    // A missing stream row throws instead of skipping the invalidation.
    return dao.unacknowledgedStreamTimingInvalids(afterStreamId, limit).map { invalid ->
        val stream = checkNotNull(dao.stream(invalid.streamId)) {
            "invalidation without its stream: ${invalid.streamId}"
        }
        // A reason that fromWire does not recognise is reported as ASSURANCE_RETRACTED.
        PendingStreamVeto(
            streamId = invalid.streamId,
            cameraId = stream.cameraId,
            executionId = stream.executionId,
            bootId = stream.bootId,
            invalid = StreamTimingInvalid(
                reason = TimingUntrustedReason.fromWire(invalid.reason)
                    ?: TimingUntrustedReason.ASSURANCE_RETRACTED,
                recordedElapsedMs = invalid.recordedElapsedMs,
            ),
        )
    }
}
