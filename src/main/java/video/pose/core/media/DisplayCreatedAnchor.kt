package video.pose.core.media

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * An anchor embedded as a `displayCreated` member in a display's `payloadJson`: three reads taken together at display
 * creation -- `displayCreatedWallEpochMs` (wall clock), `displayCreatedElapsedMs` (elapsed time) and `displayBootId`.
 * Elapsed values are only comparable between anchors with the same `displayBootId`.
 *
 * @param displayCreatedWallEpochMs wall clock at display creation (Unix epoch ms).
 * @param displayCreatedElapsedMs elapsed time at display creation; comparable only same-[displayBootId].
 * @param displayBootId the boot instance the elapsed times are comparable within.
 */
public data class DisplayCreatedAnchor(
  val displayCreatedWallEpochMs: Long,
  val displayCreatedElapsedMs: Long,
  val displayBootId: String,
) {
  init {
    // Zero is accepted. A negative value or a blank boot id throws IllegalArgumentException.
    require(displayCreatedWallEpochMs >= 0 && displayCreatedElapsedMs >= 0)
    require(displayBootId.isNotBlank())
  }

  /**
   * Embeds this anchor as a `displayCreated` member in an existing opaque [payloadJson], overwriting any previous
   * anchor. The payload must be a JSON object.
   */
  public fun into(payloadJson: String): String {
    // Malformed JSON or a non-object payload throws here, because this has no null fallback like
    // the one in of.
    val obj = Json.parseToJsonElement(payloadJson) as JsonObject
    val anchor =
      JsonObject(
        mapOf(
          "displayCreatedWallEpochMs" to JsonPrimitive(displayCreatedWallEpochMs),
          "displayCreatedElapsedMs" to JsonPrimitive(displayCreatedElapsedMs),
          "displayBootId" to JsonPrimitive(displayBootId),
        )
      )
    // Map plus keeps the other members and replaces any existing displayCreated member.
    return JsonObject(obj + (MEMBER to anchor)).toString()
  }

  public companion object {
    public const val MEMBER: String = "displayCreated"

    /** The anchor embedded in [payloadJson], or `null` if absent or unreadable. */
    public fun of(payloadJson: String): DisplayCreatedAnchor? =
      try {
        val obj = Json.parseToJsonElement(payloadJson) as? JsonObject
        val anchor = obj?.get(MEMBER) as? JsonObject
        anchor?.let {
          // A missing or extra key makes the anchor count as unreadable.
          require(
            setOf(
              "displayCreatedWallEpochMs",
              "displayCreatedElapsedMs",
              "displayBootId",
            ) == it.keys
          )
          // The times must be unquoted integers, so "12" or 1.5 fails, and the boot id must be a
          // quoted string. Any mismatch, or a value that init rejects, throws and yields null.
          DisplayCreatedAnchor(
            (it.getValue("displayCreatedWallEpochMs") as JsonPrimitive).takeIf { p -> !p.isString }!!.longOrNull!!,
            (it.getValue("displayCreatedElapsedMs") as JsonPrimitive).takeIf { p -> !p.isString }!!.longOrNull!!,
            (it.getValue("displayBootId") as JsonPrimitive).takeIf { p -> p.isString }!!.content,
          )
        }
      } catch (e: Exception) {
        null // wrong member names/types or malformed payload — absent, not a crash
      }
  }
}
