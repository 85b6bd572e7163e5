/*
 * Builds request JSON for caption queries, generation and translation, and strictly validates the
 * answers to them. Each encoder checks the optional language against CAPTION_LANGUAGES and the
 * video ids through videoJson, then emits an object tagged with the version string. decodeAnswer
 * passes raw text through body, which checks size, encoding and syntax, and then requires exact
 * key sets at every level as it walks captions, translations and cues. The first violation throws
 * IllegalArgumentException with a short field label. decodeCode is the lenient path and returns
 * null instead of throwing.
 */
package video.pose.app.captions

import kotlin.text.Charsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import video.pose.app.media.HttpReplayManifest

/** Strict encoder and parser for the `video-captions-v1` wire format. */
object VideoCaptionsWire {
    /**
     * Non-lenient parsing rejects unquoted keys and values, while the decoders enforce exact key
     * sets themselves.
     */
    private val json = Json { ignoreUnknownKeys = false; isLenient = false }
    /**
     * Lowercase ASCII letters, digits and underscore, 1 to 64 chars, so "rate_limited" matches and
     * "Rate" does not.
     */
    private val TOKEN = Regex("[a-z0-9_]{1,64}")
    /**
     * A primary subtag of 1 to 8 letters plus up to three hyphenated alphanumeric subtags, so
     * "pt-BR" matches and "en_US" fails.
     */
    private val LANGUAGE_TOKEN = Regex("[A-Za-z]{1,8}(-[A-Za-z0-9]{1,8}){0,3}")

    fun encodeQuery(video: CaptionVideo, lang: String?): String = encode("query", video, lang)
    fun encodeGenerate(video: CaptionVideo, lang: String?): String = encode("generate", video, lang)
    /**
     * Unlike query and generate, translate cannot omit the target language.
     */
    fun encodeTranslate(video: CaptionVideo, lang: String?): String {
        require(lang != null && lang in CAPTION_LANGUAGES) { "translate language" }
        return encode("translate", video, lang)
    }

    /**
     * A null lang omits the "lang" key, and a non-null one must be listed in CAPTION_LANGUAGES.
     */
    private fun encode(kind: String, video: CaptionVideo, lang: String?): String {
        require(lang == null || lang in CAPTION_LANGUAGES) { "$kind language" }
        return buildJsonObject {
            put("v", "video-captions-v1")
            put("video", videoJson(video))
            if (lang != null) put("lang", lang)
        }.toString()
    }

    /**
     * Every id of the chosen variant must pass idText before any JSON is built.
     */
    internal fun videoJson(video: CaptionVideo): JsonObject = when (video) {
        is CaptionVideo.Run -> {
            require(idText(video.cameraId) && idText(video.riderId) && idText(video.sessionId) &&
                idText(video.runId)) { "run video" }
            buildJsonObject {
                put("kind", "run"); put("cameraId", video.cameraId)
                put("riderId", video.riderId); put("sessionId", video.sessionId)
                put("runId", video.runId)
            }
        }
        is CaptionVideo.Call -> {
            require(idText(video.spanId)) { "call video" }
            buildJsonObject { put("kind", "call"); put("spanId", video.spanId) }
        }
        is CaptionVideo.Demo -> {
            require(idText(video.demoId)) { "demo video" }
            buildJsonObject { put("kind", "demo"); put("demoId", video.demoId) }
        }
    }

    /**
     * The top-level key set must match exactly, so a missing or an extra key both fail. At most 8
     * captions are accepted, and they are decoded in order.
     */
    fun decodeAnswer(text: String): CaptionsAnswer {
        val root = body(text)
        require(root.keys == setOf("v", "transcription", "translation", "captions")) {
            "fields"
        }
        require(string(root, "v") == "video-captions-v1") { "version" }
        val captions = root["captions"] as? JsonArray ?: throw IllegalArgumentException("captions")
        require(captions.size <= 8) { "captions count" }
        return CaptionsAnswer(
            bool(root, "transcription"),
            bool(root, "translation"),
            captions.map { item(it as? JsonObject ?: throw IllegalArgumentException("caption")) },
        )
    }

    /**
     * Any parse failure, non-object root, non-string code or code failing TOKEN yields null. For
     * example {"code":"not_found"} gives "not_found", while {"code":"Not Found"} gives null.
     */
    fun decodeCode(text: String): String? = runCatching {
        val root = json.parseToJsonElement(text) as? JsonObject ?: return null
        (root["code"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?.takeIf { TOKEN.matches(it) }
    }.getOrNull()

    /**
     * Status is read before cues because cues checks whether they may be present against that
     * status.
     */
    private fun item(o: JsonObject): CaptionItem {
        require(o.keys == setOf("owner", "streamId", "status", "reason", "lang", "cues", "translation")) {
            "caption fields"
        }
        val status = status(o)
        val cues = cues(o["cues"], status, "cues")
        val owner = string(o, "owner").also { require(idText(it)) { "owner" } }
        val stream = string(o, "streamId").also { require(idText(it)) { "streamId" } }
        return CaptionItem(owner, stream, status, reason(o["reason"]), language(o["lang"]),
            cues, translation(o["translation"]))
    }

    /**
     * An absent or null translation yields null. The language is checked against
     * CAPTION_READABLE_LANGUAGES, not the request list.
     */
    private fun translation(element: JsonElement?): CaptionTranslation? {
        if (element == null || element is JsonNull) return null
        val o = element as? JsonObject ?: throw IllegalArgumentException("translation")
        require(o.keys == setOf("lang", "status", "cues")) { "translation fields" }
        val lang = string(o, "lang")
        require(lang in CAPTION_READABLE_LANGUAGES) { "translation lang" }
        val status = status(o)
        return CaptionTranslation(lang, status, cues(o["cues"], status, "translation cues"))
    }

    private fun status(o: JsonObject): CaptionStatus =
        CaptionStatus.of(string(o, "status")) ?: throw IllegalArgumentException("status")

    /**
     * Reason is optional, but when present it must be a TOKEN-shaped string.
     */
    private fun reason(element: JsonElement?): String? {
        if (element == null || element is JsonNull) return null
        require(element is JsonPrimitive && element.isString) { "reason" }
        return element.content.also { require(TOKEN.matches(it)) { "reason" } }
    }

    /**
     * Language must be a well-formed string matching LANGUAGE_TOKEN, or be absent or null.
     */
    private fun language(element: JsonElement?): String? {
        if (element == null || element is JsonNull) return null
        require(element is JsonPrimitive && element.isString) { "lang" }
        return element.content.also {
            require(it.isNotEmpty() && wellFormed(it) && LANGUAGE_TOKEN.matches(it)) { "lang" }
        }
    }

    /**
     * READY requires a cue array, and every other status requires cues to be absent or null. Each
     * cue is [start, end, text] with non-negative integer times and end >= start. [1200, 1200,
     * "x"] passes, [1200, 900, "x"] fails, and text is capped at 4,096 UTF-8 bytes.
     */
    private fun cues(element: JsonElement?, status: CaptionStatus, name: String): List<CaptionCue>? {
        if (element == null || element is JsonNull) {
            require(status != CaptionStatus.READY) { "$name missing" }
            return null
        }
        require(status == CaptionStatus.READY) { "$name on $status" }
        val rows = element as? JsonArray ?: throw IllegalArgumentException(name)
        require(rows.size <= 20_000) { "$name count" }
        return rows.map {
            val cue = it as? JsonArray ?: throw IllegalArgumentException("cue")
            require(cue.size == 3) { "cue size" }
            val start = count(cue[0], "cue start")
            val end = count(cue[1], "cue end")
            require(end >= start) { "cue span" }
            val text = cue[2] as? JsonPrimitive ?: throw IllegalArgumentException("cue text")
            require(text.isString && wellFormed(text.content) &&
                text.content.toByteArray(Charsets.UTF_8).size <= 4_096) { "cue text" }
            CaptionCue(start, end, text.content)
        }
    }

    /**
     * The 2,097,152-byte limit is measured in UTF-8, not in chars. Text containing U+FFFD or
     * unpaired surrogates is rejected before any parsing.
     */
    private fun body(text: String): JsonObject {
        require(text.toByteArray(Charsets.UTF_8).size <= 2_097_152) { "response bytes" }
        require('\uFFFD' !in text) { "replacement character" }
        require(wellFormed(text)) { "utf16" }
        HttpReplayManifest.uniqueKeys(text)
        return try {
            json.parseToJsonElement(text)
        } catch (failure: Exception) {
            // Parser errors are rethrown as IllegalArgumentException so callers see one failure
            // type.
            throw IllegalArgumentException("json", failure)
        } as? JsonObject ?: throw IllegalArgumentException("not an object")
    }

    /**
     * Requires a JSON string, so "v": 1 fails even though its content reads as text.
     */
    private fun string(value: JsonObject, name: String): String {
        val item = value[name] as? JsonPrimitive
        if (item == null || !item.isString) throw IllegalArgumentException(name)
        val output = item.content
        require(wellFormed(output)) { name }
        return output
    }

    /**
     * A quoted "true" is rejected, and a number yields null from booleanOrNull and also throws.
     */
    private fun bool(value: JsonObject, name: String): Boolean {
        val item = value[name] as? JsonPrimitive
        if (item == null || item.isString) throw IllegalArgumentException(name)
        return item.booleanOrNull ?: throw IllegalArgumentException(name)
    }

    /**
     * Accepts only unquoted non-negative integers that fit a Long. 1.5 and -1 both throw.
     */
    private fun count(value: JsonElement, name: String): Long {
        val item = value as? JsonPrimitive
        if (item == null || item.isString) throw IllegalArgumentException(name)
        val output = item.longOrNull ?: throw IllegalArgumentException(name)
        if (output < 0) throw IllegalArgumentException(name)
        return output
    }

    /**
     * Ids are 1 to 512 UTF-16 chars with no NUL and no unpaired surrogates.
     */
    private fun idText(value: String): Boolean = value.isNotEmpty() && value.length <= 512 &&
        '\u0000' !in value && wellFormed(value)

    private fun wellFormed(value: String): Boolean {
        var index = 0
        while (index < value.length) {
            val char = value[index]
            if (char.isHighSurrogate()) {
                if (index + 1 >= value.length || !value[index + 1].isLowSurrogate()) return false
                index += 2
            } else {
                if (char.isLowSurrogate()) return false
                index += 1
            }
        }
        return true
    }
}
