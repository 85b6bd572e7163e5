package video.pose.app.media

/** PCM chunk with its start time; [endNs] assumes 16-bit mono samples at 48 kHz. */
data class TimedScreenPcm(
    val startNs: Long,
    val pcm: ByteArray,
) {
    /**
     * For example, 960 bytes are 480 samples, which is 10,000,000 ns. An odd trailing byte is
     * dropped.
     */
    val endNs: Long get() = startNs + pcm.size / 2 * 1_000_000_000L / 48_000L
}
