package video.pose.app.media

/**
 * RFC 6381 codec strings read from an init's decoder configuration: `hvc1.1.6.L123.B0` from an
 * hvcC record (ISO/IEC 14496-15 E.3), `av01.0.09M.08` from an av1C record (short form), and
 * `mp4a.40.2` from an AudioSpecificConfig.
 */
object CodecStrings {
    fun hevc(sampleEntry: String, hvcC: ByteArray): String {
        require(hvcC.size >= 13) { "short hvcC" }
        val b1 = u8(hvcC, 1)
        val space = listOf("", "A", "B", "C")[b1 shr 6]
        val tier = if (b1 and 0x20 != 0) 'H' else 'L'
        val profile = b1 and 0x1F
        // The 32 compatibility flags are written in reverse bit order, as hex without leading zeros.
        val flags = (2..5).fold(0L) { acc, i -> (acc shl 8) or u8(hvcC, i).toLong() }
        val reversed = Integer.reverse(flags.toInt()).toLong() and 0xFFFFFFFFL
        // Trailing zero bytes of the six constraint bytes are left out.
        val constraints = (6..11).map { u8(hvcC, it) }.dropLastWhile { it == 0 }
            .joinToString("") { ".%X".format(it) }
        return "$sampleEntry.$space$profile.${java.lang.Long.toHexString(reversed).uppercase()}.$tier${u8(hvcC, 12)}$constraints"
    }

    fun av1(av1C: ByteArray): String {
        require(av1C.size >= 4 && u8(av1C, 0) and 0x80 != 0) { "bad av1C" }
        val profile = u8(av1C, 1) shr 5
        val level = u8(av1C, 1) and 0x1F
        val b2 = u8(av1C, 2)
        val tier = if (b2 and 0x80 != 0) 'H' else 'M'
        val high = b2 and 0x40 != 0
        val depth = when {
            profile == 2 && high -> if (b2 and 0x20 != 0) 12 else 10
            high -> 10
            else -> 8
        }
        return "av01.$profile.%02d%c.%02d".format(level, tier, depth)
    }

    fun aac(audioSpecificConfig: ByteArray): String {
        require(audioSpecificConfig.isNotEmpty()) { "empty AudioSpecificConfig" }
        val first = u8(audioSpecificConfig, 0) shr 3
        // Object type 31 escapes to 32 plus the next six bits.
        val objectType = if (first == 31) {
            require(audioSpecificConfig.size >= 2) { "short AudioSpecificConfig" }
            32 + (((u8(audioSpecificConfig, 0) and 0x07) shl 3) or (u8(audioSpecificConfig, 1) shr 5))
        } else first
        return "mp4a.40.$objectType"
    }

    private fun u8(d: ByteArray, at: Int) = d[at].toInt() and 0xFF
}
