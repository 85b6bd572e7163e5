package video.pose.app.album

import video.pose.core.media.OriginalTickTime
import video.pose.core.media.Mp4Defragmenter

/**
 * A clip measured against its stream's timeline rather than a file's own one.
 */
data class ClipPlaybackSource(
    val streamId: String,
    /**
     * Where the clip begins in its stream's timeline.
     */
    val startTicks: Long,
    val timescale: Long,
    val durationUs: Long,
) {
    /**
     * The stream instant a position measured from the start of the clip addresses, or null
     * when the media cannot account for it in whole ticks.
     */
    fun sourcePtsUs(localPtsUs: Long): Long? {
        // The timescale bound keeps the tick products below from overflowing.
        if (localPtsUs < 0L || localPtsUs >= durationUs || timescale !in 1L..1_000_000L) return null

        // Rounds up to whole ticks, multiplying only the sub-second remainder so it cannot
        // overflow: 1_500_000 us at timescale 90_000 gives 90_000 + 45_000 ticks.
        val localTicks = localPtsUs / 1_000_000L * timescale +
            (localPtsUs % 1_000_000L * timescale + 999_999L) / 1_000_000L
        // Positions that fall between ticks fail this round trip.
        if (OriginalTickTime.us(localTicks, timescale) != localPtsUs) return null

        return OriginalTickTime.us(startTicks + localTicks, timescale)
    }

    fun sourcePtsAtOrBeforeUs(localPtsUs: Long): Long? {
        sourcePtsUs(localPtsUs)?.let { return it }

        if (localPtsUs < 0L || localPtsUs >= durationUs || timescale !in 1L..1_000_000L) return null

        // Rounds down instead: 50_000 us at timescale 30 gives tick 1, not 2.
        val localTicks = localPtsUs / 1_000_000L * timescale + localPtsUs % 1_000_000L * timescale / 1_000_000L
        return OriginalTickTime.us(startTicks + localTicks, timescale)
    }

    /** A clip position clamped to the span the clip covers. */
    fun presentedMs(positionMs: Long): Long = positionMs
        .coerceIn(0L, ((durationUs - 1L) / 1_000L).coerceAtLeast(0L))

    val startUs: Long get() = OriginalTickTime.us(startTicks, timescale)

    /**
     * The clip position in milliseconds of a stream instant, or null when the clip does not
     * cover it.
     */
    fun localMs(sourcePtsUs: Long): Long? {
        // Checked on offset because division truncates toward zero, turning -500 into 0.
        val offset = sourcePtsUs - startUs
        val local = offset / 1_000L
        return if (offset < 0 || offset >= durationUs) null else local
    }

    /**
     * The clip-relative slice (microseconds) of a stream range that this clip covers, or
     * null when it lies entirely outside it.
     */
    fun localRangeUs(fromSourcePtsUs: Long, toSourcePtsUs: Long): LongRange? {
        val from = (fromSourcePtsUs - startUs).coerceAtLeast(0L)
        val to = (toSourcePtsUs - startUs).coerceAtMost(durationUs)
        return if (to > from) from..<to else null
    }
}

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
