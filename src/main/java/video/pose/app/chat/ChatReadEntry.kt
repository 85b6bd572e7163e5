package video.pose.app.chat

/** Delivery and read boundaries reported by a device. */
data class ChatReadEntry(
    val device: String,
    val delivered: Long,
    val through: Long?,
)
