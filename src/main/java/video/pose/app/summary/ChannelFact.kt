package video.pose.app.summary

/**
 * One fact of the shared channel memory. `by` may be null.
 */
data class ChannelFact(
    val id: String,
    val text: String,
    val by: String?,
    val at: Long,
)
