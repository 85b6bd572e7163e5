/*
 * Enrolls a complete stream in one pass: it opens the stream, records its tracks, stages and then
 * seals each asset, and ends the stream as ENDED at endMs. It returns true or throws.
 */
package video.pose.app.media

import video.pose.core.media.AssetState
import video.pose.core.media.SealedAsset
import video.pose.core.media.StreamDescriptor
import video.pose.core.media.StreamStatus
import video.pose.core.media.TrackDescriptor

internal suspend fun RoomMediaIndex.enrollWholeStream(
    guard: suspend () -> Boolean,
    stream: StreamDescriptor,
    tracks: List<TrackDescriptor>,
    assets: List<SealedAsset>,
    preempted: () -> Boolean,
    endMs: Long,
): Boolean {
    // A refusal here throws before anything is written, but preemption inside the asset loop
    // leaves the earlier writes in place.
    if (!guard()) throw RoomMediaIndex.EnrollmentPreempted()
    openStream(stream)
    tracks.forEach { putTrack(it) }
    assets.forEach { asset ->
        // each asset is staged and then sealed unless enrollment was preempted in between
        if (preempted()) throw RoomMediaIndex.EnrollmentPreempted()
        stage(asset.copy(state = AssetState.STAGED))
        seal(asset.copy(state = AssetState.SEALED))
    }
    endStream(stream.streamId, StreamStatus.ENDED, endMs, null)
    return true
}
