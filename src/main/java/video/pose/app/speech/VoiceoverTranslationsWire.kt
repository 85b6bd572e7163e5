/*
 * Builds and parses the JSON for one voiceover's caption translation. encodeQuery sends the
 * language and a single source entry tagged with VERSION. decodeOne requires that tag, exactly one
 * item, and a source whose voiceoverId and runId match the query, then maps the status to a
 * TalkTranslation. Any shape mismatch throws, through a cast, require or single.
 */
package video.pose.app.speech

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Wire format voiceover-translations-v1. */
internal object VoiceoverTranslationsWire {
    /**
     * The response must echo this exact tag, or decodeOne throws.
     */
    const val VERSION = "voiceover-translations-v1"
    const val MAX_RESPONSE_BYTES = 64 * 1024
    const val MAX_ERROR_BYTES = 4096

    /** Encodes the query body: the language and the one voiceover source. */
    fun encodeQuery(source: SpeechSource.Voiceover, lang: String): String =
        buildJsonObject {
            put("v", VERSION)
            put("lang", lang)
            putJsonArray("sources") {
                add(buildJsonObject {
                    put("kind", "voiceover")
                    put("riderId", source.riderId)
                    put("sessionId", source.sessionId)
                    put("runId", source.runId)
                    put("voiceoverId", source.voiceoverId)
                })
            }
        }.toString()

    /** Decodes exactly one answer entry; the source of the answer must be
     *  equal to the query otherwise anything is rejected by us. */
    fun decodeOne(body: String, source: SpeechSource.Voiceover): TalkTranslation? {
        val root = Json.parseToJsonElement(body) as JsonObject
        require((root["v"] as? JsonPrimitive)?.content == VERSION)
        // single() throws when items is empty or holds two or more entries, so no entry is picked
        // from a longer list.
        val item = (root["items"] as JsonArray).single() as JsonObject
        val s = item["source"] as JsonObject
        // Only voiceoverId and runId are compared; riderId and sessionId are sent but not checked.
        require((s["voiceoverId"] as JsonPrimitive).content == source.voiceoverId)
        require((s["runId"] as JsonPrimitive).content == source.runId)
        // Non-string text, such as the number 42, becomes null, so a "ready" item carrying it
        // decodes to null.
        val text = (item["text"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        // For example, "same" gives SAME with null text, "ready" with text " " gives null, and an
        // unknown status such as "queued" gives null.
        return when ((item["status"] as JsonPrimitive).content) {
            "ready" -> if (text.isNullOrBlank()) null
                       else TalkTranslation(TalkTranslationStatus.READY, text)
            "same" -> TalkTranslation(TalkTranslationStatus.SAME, null)
            "pending" -> TalkTranslation(TalkTranslationStatus.PENDING, null)
            "failed" -> TalkTranslation(TalkTranslationStatus.FAILED, null)
            else -> null
        }
    }
}
