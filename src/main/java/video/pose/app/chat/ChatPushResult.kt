package video.pose.app.chat

/**
 * The outcome of pushing one message: the sequence the server assigned, if any,
 * and whether it was a duplicate, purged, or refused with an error code.
 */
data class ChatPushResult(
    val id: String,
    val seq: Long?,
    val duplicate: Boolean = false,
    val purged: Boolean = false,
    val error: String? = null,
)
