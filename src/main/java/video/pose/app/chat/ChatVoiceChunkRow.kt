package video.pose.app.chat

/**
 * One stored voice chunk.
 */
data class ChatVoiceChunkRow(
    val messageId: String,
    val idx: Int,
    val bytes: ByteArray,
    val uploaded: Boolean,
    val sig: String,
    val auCount: Int,
    val liveUntilMs: Long? = null,
    val liveSession: String? = null,
    val liveOrder: Long? = null,
)
