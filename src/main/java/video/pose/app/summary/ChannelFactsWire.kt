package video.pose.app.summary

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * The `/chat/groups/{group}/facts` wire contract as pure Kotlin: request paths
 * and response decoding; see [decodeFacts].
 */
object ChannelFactsWire {
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = false
    }

    /**
     * Neither pattern admits '/', '?' or '#'.
     */
    private val GROUP = Regex("[A-Za-z0-9_.:-]{1,128}")
    private val ID = Regex("[0-9a-f-]{36}")

    /** `/chat/groups/{group}/facts` (the whole list), with an `id`
     *  (one fact), or with `id` + `restore` (restore). Null for an invalid
     *  group or id. */
    fun path(group: String, id: String? = null, restore: Boolean = false): String? {
        if (!GROUP.matches(group)) return null
        if (id == null) return "/chat/groups/$group/facts"
        if (!ID.matches(id)) return null
        return "/chat/groups/$group/facts/$id" + (if (restore) "/restore" else "")
    }

    /** Decode a facts response body, or throw [IllegalArgumentException]
     *  to be read as a contract failure. Malformed entries are skipped.
     *  `by` is accepted both as a plain string and as a `{name}` object. */
    fun decodeFacts(text: String): List<ChannelFact> {
        // The limit counts UTF-8 bytes, not characters: 1024 * 1024 = 1,048,576.
        val max = 1024 * 1024
        if (text.toByteArray(Charsets.UTF_8).size > max) {
            throw IllegalArgumentException("response bytes")
        }
        val root = json.parseToJsonElement(text) as? JsonObject
            ?: throw IllegalArgumentException("not an object")
        val facts = root["facts"] as? JsonArray ?: throw IllegalArgumentException("facts")
        // Malformed entries are dropped before the 200 cap, so up to 200 valid facts are kept.
        return facts.mapNotNull { f ->
            val obj = f as? JsonObject ?: return@mapNotNull null
            fun text(k: String, max: Int) =
                (obj[k] as? JsonPrimitive)?.takeIf { it.isString }?.content?.take(max)
            // The id is never truncated, so an over-long id fails the pattern rather than being
            // cut to fit.
            val id = text("id", Int.MAX_VALUE)?.takeIf(ID::matches) ?: return@mapNotNull null
            val factText = text("text", 200)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val author = when (val by = obj["by"]) {
                is JsonObject -> (by["name"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                is JsonPrimitive -> by.takeIf { it.isString }?.content
                else -> null
            }?.take(80)?.takeIf { it.isNotBlank() }
            // `at` must be a JSON number; a quoted or missing timestamp becomes 0.
            ChannelFact(id, factText, author, (obj["at"] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull ?: 0)
        }.take(200)
    }
}
