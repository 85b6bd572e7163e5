/*
 * Describes an Opus talk encoding tier and builds its voice envelope at 48 kHz mono from codec,
 * bitrate, access units per chunk and a caller-given pre-skip.
 */
package video.pose.app.chat

data class TalkProfile(
    val codec: String,
    val bitrate: Int,
    val ausPerChunk: Int,
    /** Samples per access unit at the profile's 48 kHz rate: 960 = 20 ms, 480 = 10 ms. */
    val samplesPerAu: Int,
) {
    /**
     * Access units times samples per unit, over 48 kHz: WIDE gives 15 × 960 × 1000 / 48,000 = 300
     * ms, and NARROW gives 1,000 ms.
     */
    val chunkMs: Long
        get() = (ausPerChunk.toLong() * samplesPerAu) * 1000 /
            48_000

    fun voice(preSkipSamples: Int): ChatEnvelope.Voice {
        return ChatEnvelope.Voice(
            codec,
            48_000,
            1,
            bitrate,
            ausPerChunk,
            preSkipSamples,
        )
    }

    companion object {
        const val WIDE_BITRATE = 16_000

        val WIDE = TalkProfile(
            codec = "opus",
            bitrate = WIDE_BITRATE,
            ausPerChunk = 15,
            samplesPerAu = 960,
        )

        /** Lower-bitrate tier with longer chunks. */
        val NARROW = TalkProfile(
            codec = "opus",
            bitrate = 8_000,
            ausPerChunk = 50,
            samplesPerAu = 960,
        )
    }
}
