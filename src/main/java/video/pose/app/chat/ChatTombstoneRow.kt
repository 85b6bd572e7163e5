package video.pose.app.chat

/** A purged tombstone. */
data class ChatTombstoneRow(
    val owner: String,
    val groupId: String,
    val generation: Long,
    val messageId: String,
    val purgedAtMs: Long,
)
