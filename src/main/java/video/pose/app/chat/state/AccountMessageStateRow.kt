package video.pose.app.chat.state

/** Authoritative current-container state for one message. */
data class AccountMessageStateRow(
    val owner: String,
    val accountId: String,
    val groupId: String,
    val generation: Long,
    val messageId: String,
    val bits: Int,
    val stateSeq: Long,
)
