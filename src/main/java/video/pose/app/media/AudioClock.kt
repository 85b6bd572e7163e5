package video.pose.app.media

/**
 * Maps cumulative audio frames onto presentation timestamps, relative to a
 * monotonic anchor that corresponds to frame zero.
 */
class AudioClock(
    /** Monotonic ns corresponding to encoder PTS zero. */
    val anchorElapsedNs: Long,
    val sampleRate: Int,
) {
    /** PTS (us) for the sample at [frame] of zero-primed audio. */
    fun ptsUsForFrame(frame: Long): Long =
        anchorElapsedNs / 1_000L + 1_000_000L * frame / sampleRate

    /**
     * Both factories move the anchor back to frame zero. At 48 kHz with 4800 frames, a read end of
     * 10_000_000_000 ns gives an anchor of 9_900_000_000 ns, so ptsUsForFrame(4800) is 10_000_000
     * us.
     */
    companion object {
    /**
     * @param readEndElapsedNs monotonic ns sampled after a read that returned
     *   [frames]; the anchor is moved back by the duration of those frames.
     */
    fun fromReadEnd(readEndElapsedNs: Long, frames: Long, sampleRate: Int): AudioClock =
        AudioClock(readEndElapsedNs - 1_000_000_000L * frames / sampleRate, sampleRate)

    /**
     * [nanoTime] is the boot-time timestamp of audio frame [framePosition];
     * it is extrapolated back to frame zero before creating this audio clock.
     */
    fun fromBootTimestamp(nanoTime: Long, framePosition: Long, sampleRate: Int): AudioClock =
        AudioClock(nanoTime - 1_000_000_000L * framePosition / sampleRate, sampleRate)

    }
}
