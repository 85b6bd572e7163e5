/*
 * Renders an event map as a single string, either as space-separated key=value pairs with null
 * values dropped, or as a JSON object that keeps nulls.
 */
package video.pose.app.lab.aware

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Key=value (bare-safe tokens, else quoted) or JSON formatting. */
object LabFormat {
  /**
   * Values made only of these characters are written unquoted; a space, a quote or any other
   * character forces quoting.
   */
  private val bare = Regex("[A-Za-z0-9_.:%/+\\-\\[\\],]+")

  fun keyValue(event: Map<String, Any?>): String =
    event.entries
      .filter { it.value != null }
      .joinToString(" ") { (k, v) ->
        val text = if (v is Collection<*>) v.joinToString(",") else v.toString()
        if (bare.matches(text)) "$k=$text"
        else {
          // Backslashes are escaped before quotes so the newly added escape backslashes are not
          // doubled; newlines become spaces to keep the output on one line.
          val escaped = text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ")
          "$k=\"$escaped\""
        }
      }

  fun json(event: Map<String, Any?>): String {
    fun element(value: Any?): JsonElement =
      when (value) {
        null -> JsonNull
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Collection<*> -> JsonArray(value.map { element(it) })
        is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to element(v) })
        else -> JsonPrimitive(value.toString())
      }
    return JsonObject(event.mapValues { (_, v) -> element(v) }).toString()
  }
}
