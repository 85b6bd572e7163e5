package video.pose.app.nearby.ble

/**
 * Capability probe result for BLE chat transport.
 *
 * [l2cap] is true on API 29+ (L2CAP connection-oriented channels).
 */
data class BleChatCapabilities(
    val apiLevel: Int,
    val codedPhy: Boolean,
    val extendedAdvertising: Boolean,
    val phy2m: Boolean,
    val maxAdvLength: Int,
) {
    /**
     * This is worked out from the API level alone, not probed from the adapter.
     */
    val l2cap: Boolean
        get() = apiLevel >= 29
}
