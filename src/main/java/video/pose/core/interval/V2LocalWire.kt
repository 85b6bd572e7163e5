/*
 * Wraps interval command deliveries, replies, time probes, time echoes and state messages in a
 * JSON envelope with exactly the keys v, kind and payload, and unwraps them again. Every decode
 * first checks the envelope's key set, version and kind string, then decodes the payload and
 * re-encodes it to confirm the input was in canonical form. forState decides, by encoded byte
 * size, whether a state object travels whole or only as a key-and-version hint.
 */
package video.pose.core.interval

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import video.pose.core.replication.StateObject

/**
 * Any envelope with a different v value fails in kind with upgrade_required, so both ends must
 * carry the same number.
 */
private const val LOCAL_WIRE_VERSION = 4

internal object V2LocalWire {
    fun encode(delivery: IntervalCommandDelivery): JsonObject = encode("interval-command", IntervalCommandDelivery.serializer(), delivery)
    fun decodeDelivery(payload: JsonObject): IntervalCommandDelivery = decode("interval-command", IntervalCommandDelivery.serializer(), payload)
    fun encode(reply: IntervalCommandReply): JsonObject = encode("interval-result", IntervalCommandReply.serializer(), reply)
    fun decodeReply(payload: JsonObject): IntervalCommandReply = decode("interval-result", IntervalCommandReply.serializer(), payload)
    fun encode(probe: TimeProbe): JsonObject = encode("time-probe", TimeProbe.serializer(), probe)
    fun decodeProbe(payload: JsonObject): TimeProbe = decode("time-probe", TimeProbe.serializer(), payload)
    fun encode(echo: TimeEcho): JsonObject = encode("time-echo", TimeEcho.serializer(), echo)
    fun decodeEcho(payload: JsonObject): TimeEcho = decode("time-echo", TimeEcho.serializer(), payload)
    fun encode(message: StateMessage): JsonObject = when (message) {
        is StateObjectPush -> encode("state", StateObjectPush.serializer(), message)
        is StateObjectHint -> encode("state-hint", StateObjectHint.serializer(), message)
    }

    /**
     * Dispatches on the kind string before decoding, and decode then checks the kind a second time
     * against the branch chosen.
     */
    fun decodeState(payload: JsonObject): StateMessage = when (kind(payload)) {
        "state" -> decode("state", StateObjectPush.serializer(), payload)
        "state-hint" -> decode("state-hint", StateObjectHint.serializer(), payload)
        else -> throw IllegalArgumentException("unknown state payload")
    }

    /**
     * Measures the UTF-8 byte length of the whole envelope in compact strict form, not the payload
     * alone.
     */
    fun payloadBytes(payload: JsonObject): Int = V2Json.strict.encodeToString(JsonObject.serializer(), payload).encodeToByteArray().size
    fun forState(obj: StateObject, maxPayloadBytes: Int): StateMessage {
        val push = StateObjectPush(obj)
        // For example, with maxPayloadBytes 1000 and a push envelope of 1200 bytes, a hint holding
        // only key and version is returned; the size of the hint itself is not checked.
        return if (payloadBytes(encode(push)) <= maxPayloadBytes) push else StateObjectHint(obj.key, obj.version)
    }

    private fun kind(payload: JsonObject): String {
        // A missing or extra top-level key is reported as upgrade_required, just like a version
        // mismatch.
        require(payload.keys == setOf("v", "kind", "payload")) { "upgrade_required" }
        require(payload["v"] == JsonPrimitive(LOCAL_WIRE_VERSION)) { "upgrade_required" }
        // The kind must be a JSON string; a number or a null there throws.
        return (payload["kind"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: throw IllegalArgumentException("invalid local kind")
    }

    /**
     * The linked map keeps v, kind and payload in that order in encoded text.
     */
    private fun <T> encode(kind: String, serializer: KSerializer<T>, value: T): JsonObject = JsonObject(linkedMapOf(
        "v" to JsonPrimitive(LOCAL_WIRE_VERSION),
        "kind" to JsonPrimitive(kind),
        "payload" to V2Json.strict.encodeToJsonElement(serializer, value)
    ))

    // Rejects payloads whose re-encoding differs from the input.
    private fun <T> decode(expected: String, serializer: KSerializer<T>, payload: JsonObject): T {
        require(kind(payload) == expected) { "wrong local kind" }
        // getValue cannot miss here, because kind has already confirmed that payload is one of the
        // keys.
        val decoded = V2Json.strict.decodeFromJsonElement(serializer, payload.getValue("payload"))
        // Whole envelopes are compared, so the payload element must equal exactly what the strict
        // encoder emits for the decoded value.
        require(encode(expected, serializer, decoded) == payload) { "non-canonical local payload" }
        return decoded
    }
}
