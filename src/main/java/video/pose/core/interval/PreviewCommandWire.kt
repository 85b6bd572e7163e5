/*
 * Converts preview commands to and from a JSON envelope string. encode picks a command type and
 * payload for each command subtype, adds the shared identity fields through envelopeOf, and
 * serializes the result with the private Json instance. decode parses the envelope and checks the
 * protocol version. It then validates the payload keys and value ranges for the declared type and
 * rebuilds the command. Finally it re-encodes that command and requires exact string equality with
 * the input. Because of this last step, decode accepts only strings that encode itself would
 * produce, so any change to encode changes which inputs decode accepts.
 */
package video.pose.core.interval

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import video.pose.core.media.ReceiverCapabilities

/**
 * Canonical preview-command envelope: strict unknown field rejection, mandatory protocol version,
 * and byte-for-byte deterministic re-encode as the final authority.
 */
object PreviewCommandWire {
    const val PROTOCOL = "cmaf-preview-v1"

    /**
     * Payload key order follows mapOf insertion order, such as cameraRevisionSeen before receiver,
     * and decode's final equality check depends on this order staying fixed.
     */
    fun encode(command: PreviewCommand): String {
        val envelope = when (command) {
            is OpenPreview -> envelopeOf(
                command, CommandType.OPEN_PREVIEW,
                JsonObject(mapOf(
                    "cameraRevisionSeen" to JsonPrimitive(command.cameraRevisionSeen),
                    "receiver" to json.encodeToJsonElement(ReceiverCapabilities.serializer(), command.receiver),
                ))
            )
            is RenewPreview -> envelopeOf(
                command, CommandType.RENEW_PREVIEW,
                JsonObject(mapOf("sequence" to JsonPrimitive(command.sequence)))
            )
            is ClosePreview -> envelopeOf(command, CommandType.CLOSE_PREVIEW, JsonObject(emptyMap()))
        }
        // kotlinx.serialization writes the Envelope properties in declaration order, so the field
        // order in the output is fixed by the data class.
        return json.encodeToString(Envelope.serializer(), envelope)
    }

    fun decode(encoded: String): PreviewCommand {
        val envelope = json.decodeFromString(Envelope.serializer(), encoded)
        // The version check runs before any payload inspection, so a different protocol string
        // reports upgrade_required rather than a payload error.
        if (envelope.protocolVersion != PROTOCOL) throw IllegalArgumentException("upgrade_required")
        val decoded: PreviewCommand = when (envelope.commandType) {
            CommandType.OPEN_PREVIEW -> {
                // The as? cast yields null when payload is a JSON array, primitive or null, and
                // the require then rejects it.
                val payload = envelope.payload as? JsonObject
                // Set equality makes both missing and extra keys fail; key order is not checked
                // here but by the re-encode at the end.
                require(payload != null && payload.keys == setOf("cameraRevisionSeen", "receiver")) {
                    "OPEN_PREVIEW payload must contain exactly cameraRevisionSeen and receiver"
                }
                // jsonPrimitive throws if the value is an object or array, and longOrNull gives
                // null for content such as 1.5; a quoted "5" still parses here.
                val cameraRevisionSeen = payload.getValue("cameraRevisionSeen").jsonPrimitive.longOrNull
                    ?: throw IllegalArgumentException("OPEN_PREVIEW cameraRevisionSeen must be a nonnegative Long")
                // Zero is allowed here, while sequence in RENEW_PREVIEW must be at least 1.
                require(cameraRevisionSeen >= 0) { "OPEN_PREVIEW cameraRevisionSeen must be a nonnegative Long" }
                OpenPreview(
                    commandId = envelope.commandId,
                    issuerDeviceId = envelope.issuerDeviceId,
                    cameraId = envelope.cameraId,
                    sessionId = envelope.sessionId,
                    previewId = envelope.previewId,
                    cameraRevisionSeen = cameraRevisionSeen,
                    receiver = json.decodeFromJsonElement(
                        ReceiverCapabilities.serializer(), payload.getValue("receiver")
                    ),
                )
            }
            CommandType.RENEW_PREVIEW -> {
                val payload = envelope.payload as? JsonObject
                require(payload != null && payload.keys == setOf("sequence")) {
                    "RENEW_PREVIEW payload must contain exactly sequence"
                }
                val sequence = payload.getValue("sequence").jsonPrimitive.longOrNull
                    ?: throw IllegalArgumentException("RENEW_PREVIEW sequence must be a positive Long")
                require(sequence > 0) { "RENEW_PREVIEW sequence must be a positive Long" }
                RenewPreview(
                    commandId = envelope.commandId,
                    issuerDeviceId = envelope.issuerDeviceId,
                    cameraId = envelope.cameraId,
                    sessionId = envelope.sessionId,
                    previewId = envelope.previewId,
                    sequence = sequence,
                )
            }
            CommandType.CLOSE_PREVIEW -> {
                val payload = envelope.payload as? JsonObject
                require(payload != null && payload.isEmpty()) { "CLOSE_PREVIEW payload must be empty" }
                ClosePreview(
                    commandId = envelope.commandId,
                    issuerDeviceId = envelope.issuerDeviceId,
                    cameraId = envelope.cameraId,
                    sessionId = envelope.sessionId,
                    previewId = envelope.previewId,
                )
            }
        }
        require(envelope.commandId == decoded.commandId) { "commandId mismatch" }
        require(envelope.issuerDeviceId == decoded.issuerDeviceId) { "issuerDeviceId mismatch" }
        require(envelope.cameraId == decoded.cameraId) { "cameraId mismatch" }
        require(envelope.sessionId == decoded.sessionId) { "sessionId mismatch" }
        require(envelope.previewId == decoded.previewId) { "previewId mismatch" }
        // Comparing strings rejects any input that differs from canonical output, such as extra
        // whitespace, reordered keys, or a quoted "7" that longOrNull accepted, because encode
        // emits 7 unquoted.
        require(encode(decoded) == encoded) { "non-canonical or non-deterministic encoding" }
        return decoded
    }

    /**
     * The current PROTOCOL is always stamped here, so encode cannot emit any other version.
     */
    private fun envelopeOf(command: PreviewCommand, type: CommandType, payload: JsonElement): Envelope =
        Envelope(
            protocolVersion = PROTOCOL,
            issuerDeviceId = command.issuerDeviceId,
            cameraId = command.cameraId,
            sessionId = command.sessionId,
            previewId = command.previewId,
            commandId = command.commandId,
            commandType = type,
            payload = payload,
        )

    @Serializable
    private enum class CommandType { OPEN_PREVIEW, RENEW_PREVIEW, CLOSE_PREVIEW }

    @Serializable
    private data class Envelope(
        val protocolVersion: String,
        val issuerDeviceId: String,
        val cameraId: String,
        val sessionId: String,
        val previewId: String,
        val commandId: String,
        val commandType: CommandType,
        val payload: JsonElement,
    )

    /**
     * encodeDefaults and explicitNulls make every property appear in output, and unknown keys stay
     * rejected by the library default.
     */
    private val json = Json { encodeDefaults = true; explicitNulls = true }
}
