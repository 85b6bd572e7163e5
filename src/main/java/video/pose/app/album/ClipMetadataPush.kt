/*
 * Models pending metadata edits and turns a list of them into the JSON text of a push. Each edit
 * carries a baseSeq and a JSON value. The byte-count helper builds the whole body and measures its
 * UTF-8 length, so its cost grows with the batch.
 */
package video.pose.app.album

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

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

/**
 * Push body framing: `{"v":"clip-metadata-v1","items":[...]}`; bootstrap, origin and editedAtMs
 * are written only when set.
 */
fun clipMetadataPushBody(items: List<ClipMetadataPush>): String = buildJsonObject {
    put("v", "clip-metadata-v1")
    put("items", buildJsonArray {
        // Items keep list order; an empty list gives {"v":"clip-metadata-v1","items":[]}.
        items.forEach { p ->
            add(buildJsonObject {
                put("sessionId", p.sessionId)
                put("runId", p.runId)
                put("item", p.item)
                // The value is embedded as raw JSON, so an object stays nested instead of being
                // quoted as a string.
                put("value", p.value)
                put("baseSeq", p.baseSeq)
                if (p.bootstrap) put("bootstrap", true)
                p.origin?.let { put("origin", it) }
                p.editedAtMs?.let { put("editedAtMs", it) }
            })
        }
    })
}.toString()

/** UTF-8 size of [clipMetadataPushBody]. */
fun clipMetadataPushBodyBytes(items: List<ClipMetadataPush>): Int = clipMetadataPushBody(items).toByteArray(Charsets.UTF_8).size
