package video.pose.app.chat

/** A text (or picture) send queued on this device until its signed message is stored. */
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
