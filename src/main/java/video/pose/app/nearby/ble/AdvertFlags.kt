package video.pose.app.nearby.ble

/**
 * The BLE advert flags. [toByte] packs them into a single flags byte.
 */
data class AdvertFlags(
    val armed: Boolean = false,
    val recording: Boolean = false,
    val hasUnsynced: Boolean = false,
    val lanUp: Boolean = false,
    /** Set when the device would host a pairing now. */
    val pairingHost: Boolean = false,
    /** Not packed into [toByte]. */
    val fast: Boolean = false,
) {
    /**
     * Bits 0 to 4 only, so the byte stays in 0..31. For example, armed with lanUp packs to 1 or 8
     * = 9.
     */
    fun toByte(): Byte {
        var b = 0
        if (armed) b = b or (1 shl 0)
        if (recording) b = b or (1 shl 1)
        if (hasUnsynced) b = b or (1 shl 2)
        if (lanUp) b = b or (1 shl 3)
        if (pairingHost) b = b or PAIRING_HOST_BIT
        return b.toByte()
    }

    companion object {
        /** Mask of [pairingHost] in the flags byte (bit 4). */
        const val PAIRING_HOST_BIT = 16
    }
}
