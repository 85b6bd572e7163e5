package video.pose.app.speech

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Wire format talk-translations-v1: the query carries the group, the
 *  language and the asked ids. */
internal object TalkTranslationsWire {
    const val VERSION = "talk-translations-v1"
    const val MAX_IDS = 50
    const val MAX_RESPONSE_BYTES = 512 * 1024
    const val MAX_ERROR_BYTES = 4096

    /** Encodes the query body. */
    fun encodeQuery(group: String, lang: String, ids: List<String>): String =
        buildJsonObject {
            put("v", VERSION)
            put("group", group)
            put("lang", lang)
            putJsonArray("ids") { ids.forEach { add(JsonPrimitive(it)) } }
        }.toString()

    /** Parses the response and joins by id: only ids that were asked are
     *  taken. A "ready" item without text or an unknown status maps to null. */
    fun decodeItems(body: String, asked: List<String>): Map<String, TalkTranslation?> {
        val root = Json.parseToJsonElement(body) as JsonObject
        // A missing or different "v" throws, and a body that is not a JSON object fails the cast,
        // so callers must handle both exceptions.
        require((root["v"] as? JsonPrimitive)?.content == VERSION)
        val out = HashMap<String, TalkTranslation?>()
        (root["items"] as JsonArray).forEach { el ->
            val item = el as JsonObject
            // A non-string id, such as 7, fails the require and rejects the whole response, not
            // just that item.
            val id = (item["id"] as JsonPrimitive).let { p ->
                require(p.isString); p.content
            }
            // Ids that were not asked are dropped. If an asked id appears twice, the later item
            // overwrites the earlier one.
            if (id !in asked) return@forEach
            // Non-string text counts as missing, so "ready" with text 5 maps to null.
            val text = (item["text"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            // An item without "status" fails the cast and throws.
            out[id] = when ((item["status"] as JsonPrimitive).content) {
                "ready" -> if (text.isNullOrBlank()) null
                            else TalkTranslation(TalkTranslationStatus.READY, text)
                "same" -> TalkTranslation(TalkTranslationStatus.SAME, null)
                "pending" -> TalkTranslation(TalkTranslationStatus.PENDING, null)
                "failed" -> TalkTranslation(TalkTranslationStatus.FAILED, null)
                else -> null
            }
        }
        // An asked id the response omits has no key here. An id with an unusable item is present
        // with a null value.
        return out
    }
}
