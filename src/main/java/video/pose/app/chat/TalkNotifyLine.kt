package video.pose.app.chat

/** One message worth a line in the notification, with its author already resolved. */
data class TalkNotifyLine(
    /** Who sent it — the grouping key within one conversation. */
    val authorId: String,
    /** The sender's display name. */
    val authorName: String,
    val text: String,
    /** When it was sent. */
    val atMs: Long,
)
