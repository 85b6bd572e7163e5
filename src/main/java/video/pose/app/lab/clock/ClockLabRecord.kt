package video.pose.app.lab.clock

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * One typed record of named fields, with two renderings of the same data:
 *
 * - [logLine] - a short `type key=value ...` single line. Readable but **not reliably parseable**
 *   (values can contain spaces/equals).
 * - [jsonLine] - one JSON object per line (JSONL), unambiguous to parse.
 *
 * `type` names the record; [Map] insertion order is preserved in both renderings.
 */
class ClockLabRecord(
  val type: String,
  val fields: Map<String, Any?>,
) {
  /** Convenience for literal field lists: `ClockLabRecord("sample", "t" to 50L, "shown" to -12L)`. */
  constructor(type: String, vararg fields: Pair<String, Any?>) : this(type, linkedMapOf(*fields))

  /**
   * `type k=v k=v ...`. Strings are quoted when empty or when they contain space/`"`/`=` or control
   * characters; lists render compactly; `null` stays the literal word `null`.
   */
  fun logLine(): String =
    fields.entries.joinToString(prefix = "$type ", separator = " ") { "${it.key}=${text(it.value)}" }
      .trimEnd()  // a bare type with no fields mustn't leave a dangling separator
      .let { line ->
        // overlong lines are truncated and marked
        if (line.length <= MAX_LOG_CHARS) line else line.take(MAX_LOG_CHARS - 5) + CUT
      }

  /** A single-line JSON object: `type` first, then the fields in insertion order. */
  fun jsonLine(): String {
    // A field named "type" replaces this value but keeps first position, since a linked map keeps
    // a key's original insertion slot.
    val obj = linkedMapOf<String, JsonElement>("type" to JsonPrimitive(type))
    for ((key, value) in fields) obj[key] = json(value)
    return JsonObject(obj).toString()
  }

  private fun text(v: Any?): String = when (v) {
    null -> "null"
    is String -> {
      val needsQuotes = v.isEmpty() || v.any { it == ' ' || it == '"' || it == '=' || it.isISOControl() }
      // Backslashes are escaped before quotes, or the backslash added in front of each quote would
      // be doubled.
      if (needsQuotes) "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"" else v
    }
    is Iterable<*> -> v.joinToString(prefix = "[", postfix = "]", separator = ",") { element -> text(element) }
    else -> v.toString()
  }

  /**
   * Anything that is not null, Boolean, Number or Iterable, strings included, becomes a JSON
   * string via toString; nested lists recurse.
   */
  private fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is Boolean -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Iterable<*> -> JsonArray(v.map { element -> json(element) })
    else -> JsonPrimitive(v.toString())
  }

  companion object {
    // marker appended to a truncated log line
    private const val CUT = " \u2026cut"
    /**
     * A longer line keeps its first 3495 characters plus the five-character cut marker, so a
     * 4000-character line ends at exactly 3500.
     */
    const val MAX_LOG_CHARS = 3500
    const val TAG = "PoseClockLab"
  }
}
