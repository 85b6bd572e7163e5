package video.pose.app.chat

/** A queued chat send in chat_pending_sends_v1; [withdrawnAtMs] is set once the send is withdrawn. */
data class ChatPendingSendRow(
    val id: String,
    val owner: String,
    val groupId: String,
    val generation: Long,
    val text: String,
    val clipBlobId: String?,
    val createdAtMs: Long,
    val withdrawnAtMs: Long? = null,
)
