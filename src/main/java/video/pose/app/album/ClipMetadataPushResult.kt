/*
 * Outcome of pushing one metadata item. Written always has a value and seq. Refused has an error
 * string, and its value, seq and receipt may each be null.
 */
package video.pose.app.album

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

sealed interface ClipMetadataPushResult {
    data class Written(
        val sessionId: String,
        val runId: String,
        val item: String,
        val value: JsonElement,
        val seq: Long,
        val receipt: JsonObject? = null,
        val at: Long? = null,
    ) : ClipMetadataPushResult

    /**
     * Because the interface is sealed, a when covering Written and Refused is exhaustive.
     */
    data class Refused(
        val sessionId: String,
        val runId: String,
        val item: String,
        val error: String,
        val value: JsonElement? = null,
        val seq: Long? = null,
        val receipt: JsonObject? = null,
    ) : ClipMetadataPushResult
}
