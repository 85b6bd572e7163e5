@file:JvmName("ClipPlaybackSourceKt")

package video.pose.app.album

import video.pose.core.media.Mp4Defragmenter

/**
 * What a clip file plays, measured on its stream's timeline, or null when the projection
 * cannot place it.
 */
fun CopyFile.playbackSource(projection: CopyProjection?): ClipPlaybackSource? {
    // A follower file takes its segment from the projection's follower.
    val segment = (if (follower) projection?.follower else projection)?.segment(ordinal)
        ?: return null
    val track = segment.video ?: return null
    val presentation = segment.presentation() ?: return null
    val timescale = track.timescale
    // The same timescale bound ClipPlaybackSource needs; outside it every lookup would return
    // null.
    if (timescale !in 1L..1_000_000L || track.firstTicks < 0 || durationMs <= 0) return null

    val startTicks = Mp4Defragmenter.editStartTicks(
        presentation.first,
        track.firstTicks,
        track.timescale,
    )

    return ClipPlaybackSource(
        streamId = segment.streamId,
        startTicks = startTicks,
        timescale = track.timescale,
        durationUs = durationMs * 1_000,
    )
}
