package video.pose.app.captions

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import video.pose.core.i18n.Langs

/**
 * Wire format of the account media prefs (`media-prefs-v2`):
 * - the AUTO subset (autoTranslate, autoName): [encodePatch], [decode];
 * - the DISPLAY subset ([DISPLAY_KEYS]): [encodeDisplayPatch], [decodeDisplay].
 * Every body carries `"v"` = [VERSION]; a body with any other version decodes to null.
 */
object MediaPrefsWire {
    const val VERSION = "media-prefs-v2"
    /**
     * 4 * 1024 = 4096 bytes.
     */
    const val MAX_RESPONSE_BYTES = 4 * 1024

    /**
     * Encode an AUTO PATCH body. Either field may be null and is then left out; an explicit `false`
     * is a real "turn it off" and is emitted.
     */
    fun encodePatch(autoTranslate: Boolean?, autoName: Boolean?): String =
        buildJsonObject {
            put("v", VERSION)
            if (autoTranslate != null) put("autoTranslate", autoTranslate)
            if (autoName != null) put("autoName", autoName)
        }.toString()

    /** Encode a DISPLAY PATCH body: every provided DISPLAY field, a null value as an explicit JSON
     * null; keys outside [DISPLAY_KEYS] are ignored, a value that is neither String nor Boolean throws. */
    fun encodeDisplayPatch(patch: Map<String, Any?>): String =
        buildJsonObject {
            put("v", VERSION)
            // Iterating DISPLAY_KEYS rather than the map drops foreign keys and fixes the key
            // order.
            DISPLAY_KEYS.forEach { key ->
                if (!patch.containsKey(key)) return@forEach
                // The containsKey check above keeps absent keys out of the body, while a present
                // null is sent as a clear.
                when (val value = patch[key]) {
                    null -> put(key, JsonNull) // an explicit clear
                    is String -> put(key, value)
                    is Boolean -> put(key, value)
                    else -> throw IllegalArgumentException(key)
                }
            }
        }.toString()

    /** Decode the full DISPLAY read or null on any structural/value violation. */
    fun decodeDisplay(body: String): DisplayAnswer? = runCatching {
        val obj = Json.parseToJsonElement(body).jsonObject
        // This return exits decodeDisplay directly, skipping getOrNull; a missing or different
        // version yields null.
        if ((obj["v"] as? JsonPrimitive)?.content != VERSION) return null
        // A throwing langField (absent key or non-string value) is caught by runCatching and gives
        // null; an unknown language or invalid theme only clears that one field.
        val prefs = DisplayPrefs(
            translationLang = langField(obj, "translationLang"),
            captions = obj.boolField("captions") ?: return null,
            captionMode = (obj["captionMode"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                ?.takeIf { it in CAPTION_MODES } ?: return null,
            talkTranslate = obj.boolField("talkTranslate") ?: return null,
            voiceoverTranslate = obj.boolField("voiceoverTranslate") ?: return null,
            uiLang = langField(obj, "uiLang"),
            speechLang = langField(obj, "speechLang"),
            theme = (obj["theme"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                ?.takeIf { it == "light" || it == "dark" || it == "auto" },
        )
        // updatedAt must be a JSON number holding a non-negative whole value: 42 passes, while
        // "42", -1 and 1.5 fail the whole decode.
        DisplayAnswer(
            prefs = prefs,
            updatedAt = (obj["updatedAt"] as? JsonPrimitive)?.takeIf { !it.isString }?.content
                ?.toLongOrNull()?.takeIf { it >= 0L } ?: return null,
            // Presence of the key, not the parsed value.
            themeKnown = obj.containsKey("theme"),
        )
    }.getOrNull()

    /** The DISPLAY body keys this surface reads/writes. */
    val DISPLAY_KEYS = listOf(
        "translationLang", "captions", "captionMode", "talkTranslate", "voiceoverTranslate",
        "uiLang", "speechLang", "theme",
    )

    /** Read one DISPLAY Boolean; null = structural violation (absent, JSON string, non-bool). */
    private fun JsonObject.boolField(key: String): Boolean? =
        (this[key] as? JsonPrimitive)?.takeUnless { it.isString }?.booleanOrNull

    /** Read one DISPLAY language field: a JSON string that is a known lang = that lang, any other
     * JSON string = null, JSON null = null; absent or a non-string value throws. */
    private fun langField(obj: JsonObject, key: String): String? = when (val element = obj[key]) {
        // JsonNull is itself a JsonPrimitive, so this branch must come before the next one;
        // otherwise an explicit null would throw as a non-string value.
        JsonNull -> null
        is JsonPrimitive -> if (element.isString && Langs.isLang(element.content)) {
            element.content
        } else {
            if (!element.isString) throw IllegalArgumentException(key)
            null
        }

        else -> throw IllegalArgumentException(key)
    }

    /** Decode the AUTO prefs body, or null on any structural/value violation; each field must be
     * a JSON boolean. */
    fun decode(body: String): MediaPrefs? = runCatching {
        val obj = Json.parseToJsonElement(body).jsonObject
        if ((obj["v"] as? JsonPrimitive)?.content != VERSION) return null
        // A missing field, JSON null, quoted "true" or non-primitive fails the whole decode;
        // jsonPrimitive throws on objects and arrays, which is caught as null.
        MediaPrefs(
            autoTranslate = obj["autoTranslate"]?.jsonPrimitive?.takeIf { !it.isString }?.booleanOrNull
                ?: return null,
            autoName = obj["autoName"]?.jsonPrimitive?.takeIf { !it.isString }?.booleanOrNull
                ?: return null,
        )
    }.getOrNull()
}
