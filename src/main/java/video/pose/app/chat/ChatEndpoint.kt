package video.pose.app.chat

import video.pose.core.util.Ids

/**
 * Where to open a chat channel. `shortId` is the peer's identity that a session
 * stores rows under; `carrier` picks the transport; the rest is what that
 * transport needs to connect.
 *
 * - [Lan]:   host:port is the dial target.
 * - [Ble]:   BLE address, PSM, PHY and registry generation.
 * - [Aware]: Wi-Fi Aware endpoint addressed by device id only.
 */
sealed class ChatEndpoint {
    /**
     * Each subclass fixes carrier with a getter, so it is not a constructor property and never
     * affects data-class equals, hashCode or copy.
     */
    abstract val carrier: ChatCarrier
    abstract val shortId: String

    /** LAN adapter: connect to host:port over the local network. */
    data class Lan(
        override val shortId: String,
        val host: String,
        val port: Int,
    ) : ChatEndpoint() {
        override val carrier get() = ChatCarrier.LAN
    }

    /** BLE adapter endpoint. */
    data class Ble(
        val address: String,
        val psm: Int,
        override val shortId: String,
        val rssi: Int,
        val coded: Boolean,
        val generation: Long,
    ) : ChatEndpoint() {
        override val carrier get() = ChatCarrier.BLE
    }

    /** Wi-Fi Aware endpoint; [shortId] is derived from [deviceId]. */
    data class Aware(
        val deviceId: String,
    ) : ChatEndpoint() {
        override val carrier get() = ChatCarrier.AWARE
        /**
         * Recomputed on every read, so equals, hashCode and copy depend only on deviceId.
         */
        override val shortId: String get() = Ids.shortId(deviceId)
    }
}
