package video.pose.app.media

/**
 * Diagnostic snapshot of the audio clock state. Holds everything needed to
 * convert an audio frame position into a video-PTS-comparable value.
 *
 * [anchorElapsedNs] is the monotonic time corresponding to AAC PTS zero.
 */
data class AudioClockSnapshot(
    val anchor: String,
    val anchorElapsedNs: Long,
    val sampleRate: Int,
    val framesWritten: Long,
    val lastQueuedPtsUs: Long,
    val tsFramePosition: Long?,
    val tsBootNs: Long?,
    val takenElapsedNs: Long,
) {
    /** AudioRecord timestamp converted into the muxer's audio-frame PTS domain. */
    val tsRecordedPtsNs: Long?
        get() = tsFramePosition?.let { AudioClock(anchorElapsedNs, sampleRate).ptsUsForFrame(it) * 1_000L }

    /**
     * Null unless both the frame position and the boot timestamp are present. Zero means the
     * frame-count PTS agrees with the AudioRecord boot timestamp.
     */
    val ptsMinusBootNs: Long?
        get() = tsRecordedPtsNs?.let { recorded -> tsBootNs?.let { recorded - it } }

    /**
     * These values are stored in [anchor] and name which factory produced the anchor.
     */
    companion object {
        const val ANCHOR_READ_END = "first_read_end"

        const val ANCHOR_TIMESTAMP = "audiorecord_timestamp_boottime"
    }
}
