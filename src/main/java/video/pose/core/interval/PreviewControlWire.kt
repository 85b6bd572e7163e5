/*
 * Wraps preview commands and replies in a two-key JSON envelope tagged with the protocol string,
 * and unwraps them strictly. A delivery holds the command as its canonical string from
 * PreviewCommandWire, and a reply holds the serialized reply object. Each decode checks the exact
 * key set and the protocol, parses the inner value, then re-encodes it and requires equality with
 * the input.
 */
package video.pose.core.interval

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Encodes and decodes preview-control deliveries and replies, accepting only their canonical form. */
object PreviewControlWire {
    const val PROTOCOL = "cmaf-preview-v1"
    /**
     * encodeDefaults and explicitNulls make every reply field appear in the encoded object, which
     * the round-trip equality check in decodeReply relies on.
     */
    private val json = Json {
        encodeDefaults = true
        explicitNulls = true
    }

    fun encodeDelivery(command: PreviewCommand): JsonObject =
        JsonObject(
            linkedMapOf(
                "protocolVersion" to JsonPrimitive(PROTOCOL),
                "command" to JsonPrimitive(PreviewCommandWire.encode(command)),
            ),
        )

    fun decodeDelivery(payload: JsonObject): PreviewCommand {
        require(payload.keys == setOf("protocolVersion", "command")) {
            "a delivery is protocolVersion and command only"
        }
        // A missing or non-string version becomes null here and fails with upgrade_required, the
        // same as a different version.
        require(protocolVersionOf(payload) == PROTOCOL) { "upgrade_required" }
        val command =
            payload["command"] as? JsonPrimitive
                ?: throw IllegalArgumentException("a delivery command is its canonical String")
        require(command.isString) { "a delivery command is its canonical String" }
        val decoded = PreviewCommandWire.decode(command.content)
        // Re-encoding rejects any payload the decoder accepted but encodeDelivery would not emit,
        // such as a command string that parses but differs from its canonical form.
        require(encodeDelivery(decoded) == payload) { "non-canonical delivery" }
        return decoded
    }

    fun encodeReply(reply: PreviewCommandReply): JsonObject =
        JsonObject(
            linkedMapOf(
                "protocolVersion" to JsonPrimitive(PROTOCOL),
                "reply" to json.encodeToJsonElement(PreviewCommandReply.serializer(), reply),
            ),
        )

    fun decodeReply(payload: JsonObject): PreviewCommandReply {
        require(payload.keys == setOf("protocolVersion", "reply")) {
            "a reply is protocolVersion and reply only"
        }
        require(protocolVersionOf(payload) == PROTOCOL) { "upgrade_required" }
        val reply = payload["reply"] as? JsonObject ?: throw IllegalArgumentException("a reply is an object")
        val decoded = json.decodeFromJsonElement(PreviewCommandReply.serializer(), reply)
        require(encodeReply(decoded) == payload) { "non-canonical reply" }
        return decoded
    }

    private fun protocolVersionOf(payload: JsonObject): String? =
        (payload["protocolVersion"] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
}

internal val PREVIEW_STATES =
    setOf("OPENING", "LIVE", "CLOSED", "EXPIRED", "STOPPED", "FAILED", "REFUSED")
