package video.pose.app.chat

/** One reservation row (metadata only). */
data class ChatReservationRow(
    val token: String,
    val owner: String,
    val purpose: String,
    val remainingBytes: Long,
    val createdAtMs: Long,
)
