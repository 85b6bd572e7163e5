package video.pose.core.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Common protocol envelope wrapping every message.
 * `auth` is optional and omitted when null.
 */
@Serializable
data class Envelope(
    val protocolVersion: Int = 1,
    val type: MessageType,
    val messageId: String,
    val senderDeviceId: String,
    val sessionId: String = "",
    val sentAt: Long,
    val seq: Long,
    val runId: String? = null,
    val cameraId: String? = null,
    val captureId: String? = null,
    val inReplyTo: String? = null,
    val payload: JsonObject = JsonObject(emptyMap()),
    val auth: String? = null,
)
