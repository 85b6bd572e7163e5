package video.pose.app.v2link

/**
 * One text message received over the v2 RTM link, with the id of its publisher if known.
 */
data class RtmV2Inbound(val publisherId: String?, val text: String)
