package video.pose.app.chat

/** One fetched voice chunk: its bytes with AU count and signature, absent, or to be retried. */
sealed interface ChatPayload {
    data class Bytes(val value: ByteArray, val auCount: Int, val sig: String) : ChatPayload
    data class Retry(val groupChanged: Boolean = false) : ChatPayload
    object Absent : ChatPayload
}
