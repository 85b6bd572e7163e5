/*
 * Renders a JSON tree as one deterministic string by recursing through arrays and objects. Both
 * string values and object keys go through the same escaping routine.
 */
package video.pose.core.command

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The canonical text form of a JSON value, so every participant reproduces the same bytes
 * from the same intent: object keys sorted by their UTF-16 code units, no whitespace,
 * string escapes for `"`, `\` and all C0 controls, non-ASCII characters emitted verbatim,
 * numbers emitted exactly as their JSON content, booleans and null as literals.
 */
object CommandCanonical {
    /**
     * Object entries are sorted with String ordering on UTF-16 code units, so "B" (0x42) comes
     * before "a" (0x61). Arrays keep their order, and non-string primitives keep their content, so
     * 1 and 1.0 stay distinct.
     */
    fun of(element: JsonElement): String = when (element) {
        is JsonNull -> "null"
        is JsonPrimitive -> if (element.isString) quote(element.content) else element.content
        is JsonArray -> element.joinToString(",", "[", "]") { of(it) }
        is JsonObject -> element.entries
            .sortedBy { it.key }
            .joinToString(",", "{", "}") { "${quote(it.key)}:${of(it.value)}" }
    }

    private fun quote(s: String): String = buildString(s.length + 2) {
        append('"')
        for (c in s) when {
            c == '"' -> append("\\\"")
            c == '\\' -> append("\\\\")
            c == '\n' -> append("\\n")
            c == '\r' -> append("\\r")
            c == '\t' -> append("\\t")
            c.code < 0x20 -> append("\\u").append(c.code.toString(16).padStart(4, '0'))
            else -> append(c)
        }
        append('"')
    }
}
