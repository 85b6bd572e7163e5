package video.pose.app.chat

/** A relay answer for one channel link read. The url is kept out of [Value.toString]. */
sealed interface ChannelLinkAnswer {
    data class Value(val group: String, val url: String) : ChannelLinkAnswer {
        override fun toString(): String = "Value(group=$group, url=<redacted>)"
    }
    /**
     * The relay declined the link read.
     */
    object Refused : ChannelLinkAnswer
    /**
     * Relay, network or session failure.
     */
    object Unavailable : ChannelLinkAnswer
}
