/*
 * Parses the encoded JSON text and applies the resulting element to the row's item.
 */
package video.pose.app.album

import kotlinx.serialization.json.Json

internal suspend fun ClipMetadataSync.pushApply(
  asked: ClipMetadataSyncRow,
  key: ClipKey,
  encoded: String,
) {
  val value = Json.parseToJsonElement(encoded)
  apply(asked.item, key, value)
}
