package video.pose.app.media.live

/**
 * Converts a protocol timestamp (microseconds) into the timestamp written on
 * the wire.
 */
interface LiveTimestampRule {
    val name: String

    /** Human-readable formula of this rule. */
    val description: String

    /** The wire timestamp for [protocolPtsUs], or null when there is none. */
    fun wireTimestamp(protocolPtsUs: Long): Long?

    // 90 kHz PTS, wrapped to 33 bits.
    data object MpegTs90kHz : LiveTimestampRule {
        override val name = ""
        override val description = "pts90k = floorMod(((27000000*us)/1000000/300) % 2^33, 2^33), signed 64-bit, PTS only"
        private const val WRAP = 8589934592L // 2^33

        override fun wireTimestamp(protocolPtsUs: Long): Long =
            Math.floorMod((27_000_000L * protocolPtsUs / 1_000_000L / 300L) % WRAP, WRAP)

        override fun toString(): String = ""
    }

    // Milliseconds, not microseconds.
    data object FlvMillis : LiveTimestampRule {
        override val name = ""
        override val description = "flvMs = us / 1000 (no rebasing found in 2.7.0 bytecode; unverified on CSS)"

        override fun wireTimestamp(protocolPtsUs: Long): Long = protocolPtsUs / 1_000L
    }

    // Milliseconds relative to the first timestamp recorded by baseFor, wrapped to 32 bits.
    class FlvMillisFromConnect : LiveTimestampRule {
        override val name = "flv_ms_from_connect"
        override val description = "flvMs = floorMod((us - firstProtocolPtsUsOfConnection)/1000, 2^32); 0 at live_pts_map"
        @Volatile var baseUs: Long? = null
            private set

        fun baseFor(protocolPtsUs: Long): Long = baseUs ?: protocolPtsUs.also { baseUs = it }

        override fun wireTimestamp(protocolPtsUs: Long): Long {
            val relativeUs = protocolPtsUs - (baseUs ?: protocolPtsUs)
            return Math.floorMod(relativeUs / 1_000L, 0x1_0000_0000L)
        }
    }
}
