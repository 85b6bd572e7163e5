package video.pose.app.ui.album

/** Logical, demo-wide playback time. A demo is several clips glued end-to-end;
 *  a logical instant maps to the clip that owns it and an offset into that clip. */
object DemoClock {

    // clip durations in ms; a missing source contributes zero
    private fun durationsMs(playback: DemoPlayback): List<Long> =
        playback.playable.sources.map { (it?.durationUs ?: 0L) / 1000 }

    /**
     * Each clip is cut down to whole ms, so the total can fall short of the summed µs by under 1
     * ms per clip.
     */
    fun totalMs(playback: DemoPlayback): Long = durationsMs(playback).sum()

    /** Where `playback` sits — `index` currently playing, `localMs` into it — within the whole timeline. */
    fun position(playback: DemoPlayback, index: Int, localMs: Long): Long =
        durationsMs(playback).take(index).sum() + localMs.coerceAtLeast(0)

    /** Inverse of position(): the clip that owns a logical instant and the local offset
     *  into it. Clamps both ends hard — a scrub position past the last clip's end still
     *  lands on its last frame rather than spilling into a clip that doesn't exist. */
    fun locate(playback: DemoPlayback, logicalMs: Long): Pair<Int, Long> {
        val clips = durationsMs(playback)
        // Negative positions land on the first clip at offset 0.
        var msLeft = logicalMs.coerceAtLeast(0)
        clips.forEachIndexed { index, clipMs ->
            if (msLeft < clipMs || index == clips.lastIndex)
                // E.g. clips [1000, 2000] and 3500 ms give index 1, with 2500 clamped to 1999; a
                // zero-length last clip gives offset 0.
                return index to msLeft.coerceIn(0, (clipMs - 1).coerceAtLeast(0))
            msLeft -= clipMs
        }
        return 0 to 0L  // only reachable for a demo with no clips at all — nothing to play
    }
}
