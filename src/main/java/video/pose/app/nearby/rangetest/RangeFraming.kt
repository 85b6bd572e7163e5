package video.pose.app.nearby.rangetest

/**
 * Length-prefixed wire frames for byte-stream transports: a 2-byte big-endian length before
 * each payload.
 */
object RangeFraming {
    const val PREFIX_BYTES = 2

    fun pack(payload: ByteArray): ByteArray {
        // Accepts 1 to 4105 bytes. For example, 300 bytes gives the prefix 0x01 0x2C.
        require(payload.size in 1 until 4106) { "frame out of bounds: ${payload.size}" }
        return byteArrayOf(((payload.size ushr 8) and 0xFF).toByte(),
            (payload.size and 0xFF).toByte()) + payload
    }

    /** Body length from a 2-byte prefix; null if malformed/oversize. */
    fun payloadLength(prefix: ByteArray): Int? {
        if (prefix.size != PREFIX_BYTES) return null
        // Masking with 0xFF stops negative signed bytes from sign-extending into the high bits.
        val len = ((prefix[0].toInt() and 0xFF) shl 8) or (prefix[1].toInt() and 0xFF)
        // Zero and lengths over 4105 give null, matching what pack accepts.
        return len.takeIf { it in 1 until 4106 }
    }
}
