package video.pose.app.nearby.ble

import video.pose.core.util.hexToBytes
import video.pose.core.util.toHex

/**
 * BLE chat discovery beacon wire layout: exactly 10 bytes of service data:
 *
 *   version(1) role(1) deviceIdPrefix(6) l2capPsm(2 big-endian)
 *
 * roles: 1 = beacon, 2 = probe; unknown roles are dropped on decode.
 * l2capPsm = [NO_PSM] (0x0000) means no L2CAP capability.
 */
object BleChatAdvert {
    const val VERSION = 1
    const val ROLE_BEACON = 1
    const val ROLE_PROBE = 2
    /** Sentinel PSM meaning "no L2CAP capability". */
    const val NO_PSM = 0x0000
    const val PAYLOAD_BYTES = 10
    /** Legacy BLE advertisement payload limit. */
    const val LEGACY_BYTES = 31

    /**
     * Build the 10-byte service-data payload. Throws IllegalArgumentException
     * on an unknown role, a PSM outside 0–65535, or a [shortIdHex] that does
     * not decode to exactly 6 bytes.
     */
    fun payload(role: Int, shortIdHex: String, psm: Int): ByteArray {
        require(role == ROLE_BEACON || role == ROLE_PROBE) { "unknown range role $role" }
        require(psm in 0..0xFFFF) { "PSM out of range: $psm" }
        val b = shortIdHex.hexToBytes()
        require(b.size == 6) { "shortId must be 6 bytes, got ${b.size}" }
        // Offsets are version at 0, role at 1, id at 2–7, and PSM at 8–9.
        return ByteArray(PAYLOAD_BYTES).also { r ->
            r[0] = VERSION.toByte()
            r[1] = role.toByte()
            b.copyInto(r, 2)
            // Big-endian, so PSM 0x1234 is stored as 0x12 then 0x34.
            r[8] = ((psm ushr 8) and 0xFF).toByte()
            r[9] = (psm and 0xFF).toByte()
        }
    }

    /** Decode the 10 service-data bytes. Returns null (never throws) on
     *  wrong length, unknown version, or an unknown role — untrusted
     *  over-the-air input: drop silently. */
    fun decode(data: ByteArray): Decoded? {
        if (data.size != PAYLOAD_BYTES) return null
        // Kotlin bytes are signed, so without the mask a byte of 0x80 or more compares as
        // negative.
        if ((data[0].toInt() and 0xFF) != VERSION) return null
        val role = data[1].toInt() and 0xFF
        if (role != ROLE_BEACON && role != ROLE_PROBE) return null
        val psm = ((data[8].toInt() and 0xFF) shl 8) or (data[9].toInt() and 0xFF)
        // The end index is exclusive, so bytes 2–7 give 6 bytes and 12 hex digits. Version is the
        // constant, which the earlier check made equal to data[0].
        return Decoded(VERSION, role, data.copyOfRange(2, 8).toHex(), psm)
    }

    data class Decoded(
        val version: Int, val role: Int,
        /** 12-hex-digit deviceIdPrefix. */
        val shortId: String,
        /** 0 ([NO_PSM]) = no L2CAP capability. */
        val psm: Int,
    )
}
