/*
 * Describes one pulled metadata value for a session, run and item, with its seq and optional by,
 * at and receipt fields.
 */
package video.pose.app.album

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

data class ClipMetadataPull(
    val sessionId: String,
    val runId: String,
    val item: String,
    val value: JsonElement,
    val seq: Long,
    val by: String? = null,
    val at: Long? = null,
    val receipt: JsonObject? = null,
)
