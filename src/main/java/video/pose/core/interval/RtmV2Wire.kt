/*
 * Converts RTM v2 messages to and from a flat JSON object whose "v" and "kind" fields come before
 * the message's own fields. Encoding and decoding both cap the UTF-8 size at 30720 bytes. Decoding
 * accepts only the exact text that re-encoding would produce. forState chooses between a full
 * state push and a smaller hint when the push would not fit.
 */
package video.pose.core.interval

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import video.pose.core.replication.StateObject

object RtmV2Wire {
  const val VERSION = 4

  fun kindOf(message: RtmV2Message): String = when (message) {
    is IntervalCommandDelivery -> "interval-command"
    is StateObjectPush -> "state"
    is StateObjectHint -> "state-hint"
    is TimeProbe -> "time-probe"
    is TimeEcho -> "time-echo"
  }

  fun encode(message: RtmV2Message): String {
    val text = encodeUnbounded(message)
    require(text.encodeToByteArray().size <= 30720) { "RTM message too large" }
    return text
  }

  private fun encodeUnbounded(message: RtmV2Message): String {
    require(message !is TimeEcho || message.signatureBase64 != null) { "RTM time echo must be signed" }
    val entity = when (message) {
      is IntervalCommandDelivery -> V2Json.strict.encodeToJsonElement(IntervalCommandDelivery.serializer(), message)
      is StateObjectPush -> V2Json.strict.encodeToJsonElement(StateObjectPush.serializer(), message)
      is StateObjectHint -> V2Json.strict.encodeToJsonElement(StateObjectHint.serializer(), message)
      is TimeProbe -> V2Json.strict.encodeToJsonElement(TimeProbe.serializer(), message)
      is TimeEcho -> V2Json.strict.encodeToJsonElement(TimeEcho.serializer(), message)
    }.jsonObject
    // The map puts v and kind first so the output order is fixed, and the message's serialized
    // fields follow.
    val wire = JsonObject(linkedMapOf("v" to JsonPrimitive(VERSION), "kind" to JsonPrimitive(kindOf(message))) + entity)
    return V2Json.strict.encodeToString(JsonObject.serializer(), wire)
  }

  fun decode(text: String): RtmV2Message {
    require(text.encodeToByteArray().size <= 30720) { "RTM message too large" }
    val wire = V2Json.strict.parseToJsonElement(text).jsonObject
    val version = wire["v"] as? JsonPrimitive
    // The version must be the number 4, not a string, and a missing or mismatched v throws
    // upgrade_required.
    if (version == null || version.isString || version.content != VERSION.toString()) throw IllegalArgumentException("upgrade_required")
    val kind = (wire["kind"] as? JsonPrimitive)?.takeIf { it.isString }?.content
    // Strips the envelope fields so the decoder sees only the message's own fields.
    val body = JsonObject(wire - "v" - "kind")
    val message: RtmV2Message = when (kind) {
      "interval-command" -> V2Json.strict.decodeFromJsonElement(IntervalCommandDelivery.serializer(), body)
      "state" -> V2Json.strict.decodeFromJsonElement(StateObjectPush.serializer(), body)
      "state-hint" -> V2Json.strict.decodeFromJsonElement(StateObjectHint.serializer(), body)
      "time-probe" -> V2Json.strict.decodeFromJsonElement(TimeProbe.serializer(), body)
      "time-echo" -> V2Json.strict.decodeFromJsonElement(TimeEcho.serializer(), body)
      else -> throw IllegalArgumentException("unknown v2 kind")
    }
    // Re-encoding must reproduce the input exactly, so reordered keys, extra whitespace or an
    // unsigned time echo are all rejected.
    require(encode(message) == text) { "non-canonical RTM v2 message" }
    return message
  }

  fun forState(obj: StateObject): RtmV2Message {
    val push = StateObjectPush(obj)
    // Uses the unbounded encoder to measure the push without throwing, and an oversized object is
    // sent as a hint of its key and version instead.
    return if (encodeUnbounded(push).encodeToByteArray().size <= 30720) push else StateObjectHint(obj.key, obj.version)
  }
}
