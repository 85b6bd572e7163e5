package video.pose.app.album

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * bootstrap is false unless set. origin and editedAtMs stay null unless supplied.
 */
data class ClipMetadataPush(
    val sessionId: String,
    val runId: String,
    val item: String,
    val value: JsonElement,
    val baseSeq: Long,
    val bootstrap: Boolean = false,
    val origin: JsonObject? = null,
    val editedAtMs: Long? = null,
)
