/*
 * Payload is either bytes with a MIME type, a retry flagged by group change, or absent.
 */
package video.pose.app.chat

sealed interface ChatBlobPayload {
    data class Bytes(val value: ByteArray, val mime: String) : ChatBlobPayload
    data class Retry(val groupChanged: Boolean = false) : ChatBlobPayload
    object Absent : ChatBlobPayload
}
