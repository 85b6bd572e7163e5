package video.pose.app.chat.state

/** One account-visible message in one current-container interval. */
data class AccountMessageAccessRow(
    val seq: Long = 0,
    val owner: String,
    val accountId: String,
    val groupId: String,
    val generation: Long,
    val messageId: String,
    val arrivalSeq: Long,
    val selfAuthored: Boolean,
    val published: Boolean,
)
