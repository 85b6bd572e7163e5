package video.pose.app.media.proof

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Proof-harness JSON: maps diagnostic fields to JSON objects and single-line strings, and parses
 * JSON lines back into objects.
 */
internal object ProofJson {

    /**
     * Converts recursively. Map keys become strings via their text form, so a null key becomes
     * "null", and keys with the same text collapse to the last entry. Any unlisted type falls back
     * to its toString() as a JSON string.
     */
    fun element(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is JsonElement -> value
        is Boolean -> JsonPrimitive(value)
        // Non-finite Double/Float values have no JSON representation, so they degrade to JSON null.
        // Finite values are encoded unchanged.
        is Double -> if (value.isFinite()) JsonPrimitive(value) else JsonNull
        is Float -> if (value.isFinite()) JsonPrimitive(value) else JsonNull
        is Number -> JsonPrimitive(value)
        is String -> JsonPrimitive(value)
        is Enum<*> -> JsonPrimitive(value.name)
        is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> "$k" to element(v) })
        is Iterable<*> -> JsonArray(value.map { element(it) })
        is Array<*> -> JsonArray(value.map { element(it) })
        else -> JsonPrimitive(value.toString())
    }

    fun obj(fields: Map<String, Any?>): JsonObject =
        JsonObject(fields.mapValues { element(it.value) })

    fun line(fields: Map<String, Any?>): String = obj(fields).toString()

    /**
     * Returns null for malformed input and for valid JSON whose top level is not an object, such
     * as an array or a bare number.
     */
    fun parse(line: String): JsonObject? =
        runCatching { Json.parseToJsonElement(line) as? JsonObject }.getOrNull()

    /** Typed accessors for a parsed object. */
    fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
    /**
     * A missing key, a nested object or array, or content that does not parse as the requested
     * type yields null rather than throwing.
     */
    fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull
    fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
}
