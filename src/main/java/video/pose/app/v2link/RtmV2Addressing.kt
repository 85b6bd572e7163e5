package video.pose.app.v2link

/**
 * How the v2 RTM adapter addresses one paired peer: directly as a user, or through the
 * peer device's own inbox channel.
 */
enum class RtmV2Addressing {
    USER,
    INBOX_CHANNEL;

    companion object {
        /** The inbox channel name of one receiving device. */
        fun inboxChannel(deviceId: String) = "pv3.in." + deviceId
    }
}
