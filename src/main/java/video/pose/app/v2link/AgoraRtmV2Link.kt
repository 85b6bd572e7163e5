package video.pose.app.v2link

import io.agora.rtm.RtmConstants
import video.pose.app.command.AgoraRealtimeChannel
import video.pose.app.command.RtmInboundMessage

/**
 * Adapter: the interval editor's [RtmV2Link] seam onto one live Agora
 * ([AgoraRealtimeChannel]), with no protocol knowledge in the editor.
 * Publishes through the shared [AgoraRealtimeChannel.publishTo] primitive
 * and surfaces ONLY envelopes stamped with the v2 content type, so the
 * editor never sees monitor traffic.
 *
 * Per-pair addressee strategy ([RtmV2Addressing]): `.USER` delivers on the
 * peer's user channel; `.INBOX_CHANNEL` publishes to the peer's inbox
 * message channel and subscribes to this device's own.
 */
class AgoraRtmV2Link(
    private val channel: AgoraRealtimeChannel,
    private val selfDeviceId: String,
    val addressing: RtmV2Addressing = RtmV2Addressing.USER,
) : RtmV2Link {

  /**
   * Both branches stamp CUSTOM_TYPE, which is the only type accept() lets through on the receiving
   * side.
   */
  override suspend fun publish(peerDeviceId: String, text: String): Boolean =
    when (addressing) {
      RtmV2Addressing.USER ->
        channel.publishTo(
          peerDeviceId, text, RtmConstants.RtmChannelType.USER,
          CUSTOM_TYPE,
        )
      // Uses the same inboxChannel() derivation the peer applies to its own id in listen(), so
      // both sides agree on the channel name.
      RtmV2Addressing.INBOX_CHANNEL ->
        channel.publishTo(
          RtmV2Addressing.inboxChannel(peerDeviceId), text,
          RtmConstants.RtmChannelType.MESSAGE, CUSTOM_TYPE,
        )
    }

  override suspend fun listen(onMessage: (RtmV2Inbound) -> Unit) {
    // Installed before the inbox subscribe below, so nothing delivered on that channel can arrive
    // before a handler exists.
    channel.onInbound = { message ->
      val correspondent = accept(addressing, selfDeviceId, message)
      if (correspondent != null) onMessage(correspondent)
    }
    // USER mode subscribes to nothing; delivery comes on the user channel.
    if (addressing == RtmV2Addressing.INBOX_CHANNEL) {
      channel.subscribe(setOf(RtmV2Addressing.inboxChannel(selfDeviceId)))
    }
  }

  companion object {
    const val CUSTOM_TYPE = "pose.video/v3"

    /**
     * The addressee gate: USER mode accepts only user-channel traffic,
     * INBOX_CHANNEL mode only message-channel traffic on this device's inbox
     * channel; both reject a wrong custom type before reaching the editor.
     */
    fun accept(
      addressing: RtmV2Addressing,
      selfDeviceId: String,
      message: RtmInboundMessage,
    ): RtmV2Inbound? {
      // A user-channel message is never accepted in INBOX_CHANNEL mode, nor a message-channel one
      // in USER mode.
      val mine = when (addressing) {
        RtmV2Addressing.USER ->
          message.channelType == RtmConstants.RtmChannelType.USER
        RtmV2Addressing.INBOX_CHANNEL ->
          message.channelType == RtmConstants.RtmChannelType.MESSAGE &&
            message.channelName == RtmV2Addressing.inboxChannel(selfDeviceId)
      }
      // The custom-type check keeps other traffic on an accepted channel, such as monitor
      // envelopes, away from the editor.
      if (!mine || message.customType != CUSTOM_TYPE) return null
      return RtmV2Inbound(message.publisherId, message.text)
    }
  }
}
