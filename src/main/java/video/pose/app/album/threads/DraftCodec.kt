/*
 * Converts a comment draft to a JSON string and back. encode writes every field, using JSON null
 * for absent optional values and leaving out the principal entirely when it is absent; moment,
 * reply target and scope are written by ThreadWireCodec. decode reads a draft back and attaches
 * the caller's video key, because the key is never written. It returns null instead of throwing
 * when required fields are missing or have the wrong type.
 */
package video.pose.app.album.threads

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull

import video.pose.app.speech.SpeechPrincipal

/** CommentDraft to and from its JSON. Unknown fields are ignored.
 *  decode accepts the bare shape or one wrapped under "draft". */
object DraftCodec {

    fun encode(d: CommentDraft): String = buildJsonObject {
        put("itemId", JsonPrimitive(d.itemId))
        put("operationId", JsonPrimitive(d.operationId))
        // The kind is stored by its enum constant name, and decode reads it back with valueOf, so
        // renaming a constant makes drafts already stored decode to null.
        put("kind", JsonPrimitive(d.kind.name))
        put("anchorScope", JsonPrimitive(d.anchorScope.wire))
        put("moment", ThreadWireCodec.momentJson(d.moment))
        put("text", JsonPrimitive(d.text))
        put("mentions", buildJsonArray { d.mentions.forEach { add(JsonPrimitive(it)) } })
        put("replyTo", d.replyTo?.let { ThreadWireCodec.refJson(it) } ?: JsonNull)
        put("drawing", d.drawing?.let { JsonPrimitive(it) } ?: JsonNull)
        put("voiceoverId", d.voiceoverId?.let { JsonPrimitive(it) } ?: JsonNull)
        put("presentationKind", d.presentationKind?.wire?.let { JsonPrimitive(it) } ?: JsonNull)
        put("scope", ThreadWireCodec.scopeJson(d.scope))
        // Unlike the other optional fields, a null principal omits the key entirely; decode's safe
        // cast treats a missing key and a non-object value alike.
        d.principal?.let {
            put("principal", buildJsonObject {
                put("deviceId", JsonPrimitive(it.deviceId))
                put("accountId", JsonPrimitive(it.accountId))
                put("bindingVersion", JsonPrimitive(it.bindingVersion))
            })
        }
    }.toString()

    /** Null on corrupt input. */
    fun decode(text: String, key: VideoKey): CommentDraft? = runCatching {
        // Every failed cast or !! below throws, and runCatching turns that into a null result for
        // the whole decode.
        val root = Json.parseToJsonElement(text) as JsonObject
        val d = root["draft"] as? JsonObject ?: root
        val s = d["scope"] as? JsonObject
        val prin = d["principal"] as? JsonObject
        CommentDraft(
            key = key,
            scope = s?.let {
                ThreadScope(
                    (it["account"] as JsonPrimitive).content,
                    (it["group"] as JsonPrimitive).content,
                    (it["generation"] as JsonPrimitive).longOrNull!!,
                )
            },
            itemId = d.str("itemId")!!,
            operationId = d.str("operationId")!!,
            kind = DraftKind.valueOf(d.str("kind")!!),
            anchorScope = AnchorScope.of(d.str("anchorScope"))!!,
            moment = ThreadWireCodec.moment(d["moment"] as JsonObject),
            text = d.str("text").orEmpty(),
            mentions = (d["mentions"] as? JsonArray)?.map { (it as JsonPrimitive).content } ?: emptyList(),
            replyTo = (d["replyTo"] as? JsonObject)?.let { ThreadWireCodec.ref(it) },
            drawing = d.str("drawing"),
            voiceoverId = d.str("voiceoverId"),
            presentationKind = RecordingType.of(d.str("presentationKind")),
            principal = prin?.let {
                SpeechPrincipal(
                    (it["deviceId"] as JsonPrimitive).content,
                    (it["accountId"] as JsonPrimitive).content,
                    (it["bindingVersion"] as JsonPrimitive).longOrNull!!,
                )
            },
        )
    }.getOrNull()

    /**
     * Gives null for a missing key, a nested object, JSON null or a non-string value. So "text": 5
     * decodes as empty text, while a numeric itemId fails the decode.
     */
    private fun JsonObject.str(n: String): String? = (this[n] as? JsonPrimitive)?.takeIf { it.isString }?.content
}
