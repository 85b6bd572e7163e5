package video.pose.app.summary

/**
 * A web source attached to a message.
 */
data class ChatWebSource(
    val url: String,
    val domain: String,
    val title: String,
    val favicon: String? = null,
)
