package video.pose.app.album

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import video.pose.app.speech.SpeechPrincipal

class ClipMetadataSync(
    internal val readGeneration: () -> Long,
) {

    data class Fence(
        val account: String,
        val principal: SpeechPrincipal?,
        val generation: Long,
        val readGeneration: Long,
    )

    class NotKept(
        val key: TrimKey,
        val item: String,
        val rev: Long,
        val token: String?,
        val refused: Boolean,
    )

    class Prepared(

        val row: ClipMetadataSyncRow,

        val value: JsonElement,

        /** Local edit instant, or null when unknown. */
        val editedAtMs: Long? = null,
    ) {
        /**
         * Builds the push request. Mark rows and cue rows linked to a session carry a server
         * source pin once they have a positive seq.
         */
        public fun push(): ClipMetadataPush = ClipMetadataPush(
            sessionId = row.sessionId, runId = row.runId, item = row.item,
            value = value, clientSeq = row.seq, isBootstrap = row.bootstrap,
            sourcePin = if (((row.sessionId == ClipMetadataItems.CUE_KEY.sessionId
                    && row.runId == ClipMetadataItems.CUE_KEY.runId
                    && row.item.startsWith("cue:") && (value as? JsonObject)?.get("sessionId")
                    .let { it != null && it !is JsonNull }) || row.item.startsWith("mark:")) && row.seq > 0L
            ) {
                // A cue item gets a pin only on the CUE_KEY session and run, and only when its
                // value is an object with a non-null sessionId.
                buildJsonObject {
                    put("kind", "server")
                    put("id", JsonNull)
                    put("sourceSeq", row.seq)
                    put(
                        "expectedDestinationSeq",
                        (row.receiptJson?.let {
                            // A receipt that is not valid JSON, or is valid JSON but not an
                            // object, becomes null here instead of throwing. In that case, or when
                            // destinationSeq is absent or not a number, the expected seq is 0. For
                            // example, {"destinationSeq":7} gives 7.
                            runCatching { Json.parseToJsonElement(it) as JsonObject }.getOrNull()
                        }
                            ?.get("destinationSeq") as? JsonPrimitive)?.longOrNull ?: 0L,
                    )
                }
            } else null,
            editedAtMs = editedAtMs,
        )
    }
}
