/*
 * Holds one received RTM message; every field except the text may be null.
 */
package video.pose.app.command

import io.agora.rtm.RtmConstants

data class RtmInboundMessage(
    val channelType: RtmConstants.RtmChannelType?,
    val channelName: String?,
    val publisherId: String?,
    val customType: String?,
    val text: String,
)
