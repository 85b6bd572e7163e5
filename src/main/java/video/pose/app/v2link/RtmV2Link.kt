package video.pose.app.v2link

/**
 * The v2 RTM transport: receive text messages and publish text to one peer device.
 */
interface RtmV2Link {
    /** Subscribe to inbound text messages, handing each to [onMessage]. */
    suspend fun listen(onMessage: (RtmV2Inbound) -> Unit)

    /** Publish [text] to [peerDeviceId]; true on success. */
    suspend fun publish(
        peerDeviceId: String,
        text: String,
    ): Boolean
}
