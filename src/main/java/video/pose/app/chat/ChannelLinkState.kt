package video.pose.app.chat

/** A group's channel link; the url is kept out of [toString]. */
data class ChannelLinkState(val group: String, val url: String?, val failed: Boolean = false) {
    /**
     * Prints only whether a url is present, never the url itself.
     */
    override fun toString(): String =
        "ChannelLinkState(group=$group, url=${if (url == null) "null" else "<redacted>"}, failed=$failed)"
}
