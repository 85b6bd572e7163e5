package video.pose.app.chat

/**
 * A scanned channel invite: the [group] it joins, its [code], an optional [token]
 * and the preview [name]. The token is kept out of [toString].
 */
data class ChannelInvite(
    val group: String,
    val code: String,
    val token: String?,
    val name: String,
) {
    /**
     * Overrides the data-class default so the token never appears in printed output.
     */
    override fun toString(): String =
        "ChannelInvite(group=$group, code=$code, name=$name, token=<redacted>)"
}
