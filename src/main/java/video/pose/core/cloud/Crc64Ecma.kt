package video.pose.core.cloud

/**
 * CRC-64 over byte arrays (reflected ECMA-182 polynomial), with the value written
 * as an unsigned decimal for the header.
 */
object Crc64Ecma {

    private const val POLY = -3932672073523589310L  // 0xC96C5795D7870F42, reflected ECMA-182

    private val table: LongArray = LongArray(256) { index ->
        var c = index.toLong()
        repeat(8) { c = if (c and 1L == 1L) (c ushr 1) xor POLY else c ushr 1 }
        c
    }

    /**
     * Continues [crc] over the given range. The return is the complemented state,
     * so `update(of(a), b)` equals the checksum of `a` followed by `b`.
     */
    fun update(crc: Long, bytes: ByteArray, offset: Int = 0, length: Int = bytes.size - offset): Long {
        require(offset >= 0 && length >= 0 && offset <= bytes.size - length) { "range outside the array" }
        var c = crc.inv()
        for (i in offset until offset + length) {
            c = table[((c xor bytes[i].toLong()) and 0xFF).toInt()] xor (c ushr 8)
        }
        return c.inv()
    }

    fun of(bytes: ByteArray): Long = update(0, bytes)

    /** The value as an unsigned decimal. */
    fun header(value: Long): String = java.lang.Long.toUnsignedString(value)

    fun headerOf(bytes: ByteArray): String = header(of(bytes))

    /**
     * The header as an unsigned decimal with no sign and no leading zeros, or
     * `null` when it does not parse as one.
     */
    fun canonical(header: String): String? =
        header.trim().toULongOrNull()?.toString()
}
