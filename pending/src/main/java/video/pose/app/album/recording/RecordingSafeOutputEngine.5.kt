package video.pose.app.album.recording

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.content
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class RecordingSafeOutputEngine(internal val owner: String) {

    // Returns the retained source when the job still matches this engine's identity;
    // otherwise the job is paused for attention and null is returned.
    private suspend fun admit(row: RecordingSafeOutputJobRow): RecordingOutputSource? {
        val classified = RecordingOutputWire.readRetainedSource(row.sourceJson)
        val reason = when (classified) {
            is RecordingSourceRecovery.Unsupported -> "safe_producer_unsupported"
            RecordingSourceRecovery.Malformed -> "safe_source_malformed"
            is RecordingSourceRecovery.Current -> null
        }
        if (reason != null) {
            attention(row, reason)
            return null
        }
        // Only Current reaches here; the other cases returned above.
        val source = (classified as RecordingSourceRecovery.Current).source
        return try {
            require(row.owner == owner && row.cameraId == owner && source.key.cameraId == owner)
            require(
                row.riderId == source.key.riderId &&
                    row.sessionId == source.key.sessionId &&
                    row.runId == source.key.runId
            )
            require(
                row.sourceDigest == source.digest() &&
                    row.outputId == RecordingOutputWire.outputId(source) &&
                    row.streamId == RecordingOutputWire.streamId(source)
            )
            if (row.permitJson != null || row.stage != "PREPARING") {
                permit(row, source)
            }
            if (row.stage == "PACKAGING") {
                encodingEvidence(row)
            }
            // Before REGISTERING with no inventory, a proof is allowed only while PACKAGING;
            // otherwise the inventory must be frozen.
            if (row.stage !in setOf("REGISTERING", "ENROLLING", "UPLOADING", "PUBLISHING", "DONE") &&
                row.inventoryJson == null
            ) {
                require(row.proofJson == null || row.stage == "PACKAGING")
            } else {
                requireFrozen(row, source)
            }
            if (row.publicationJson != null) {
                publication(row, RecordingOutputWire.strictObject(row.publicationJson))
            }
            // A DONE job must carry a publication record.
            require(row.stage != "DONE" || row.publicationJson != null)
            source
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            attention(row, "safe_identity_mismatch")
            null
        }
    }

    // Pauses the job unless it is already paused for the same reason.
    private suspend fun attention(row: RecordingSafeOutputJobRow, reason: String) {
        // Skips rewriting a pause that already records this reason.
        if (row.status == "PAUSED" && row.failure == reason) {
            return
        }
        pause(row, reason)
    }

    private fun encodingEvidence(row: RecordingSafeOutputJobRow): JsonObject {
        val evidence = RecordingOutputWire.strictObject(checkNotNull(row.proofJson))
        // The key set must match exactly; extra or missing keys fail.
        require(evidence.keys == setOf("videoEncoders", "audioEncoders", "encodedSha256"))
        val videoEncoders = evidence.getValue("videoEncoders").jsonPrimitive
        // isString is false only for unquoted numbers, so "4" as a string is rejected.
        require(!videoEncoders.isString && videoEncoders.int in 1..32)
        val audioEncoders = evidence.getValue("audioEncoders").jsonPrimitive
        require(!audioEncoders.isString && audioEncoders.int == 0)
        val encodedSha256 = evidence.getValue("encodedSha256").jsonPrimitive
        require(encodedSha256.isString && RecordingOutputWire.hash(encodedSha256.content))
        // Packaging evidence must exist before any inventory is written.
        require(row.inventoryJson == null)
        return evidence
    }

    private fun publication(row: RecordingSafeOutputJobRow, p: JsonObject) {
        require(p.keys == setOf("outputId", "sourceDigest", "inventoryDigest", "version"))
        require(
            p["outputId"] == JsonPrimitive(row.outputId) &&
                p["sourceDigest"] == JsonPrimitive(row.sourceDigest) &&
                p["inventoryDigest"] == JsonPrimitive(inventory(row).digest())
        )
        // The version is recomputed from the policy tag, both digests and the proof, so changing
        // the policy string rejects every stored publication.
        val version = RecordingOutputWire.digest(
            buildJsonObject {
                put("policy", "ordinary-video-timeline-basis-v2")
                put("sourceDigest", row.sourceDigest)
                put("inventoryDigest", inventory(row).digest())
                put("proof", RecordingOutputWire.strictObject(checkNotNull(row.proofJson)))
            }
        )
        require(p["version"] == JsonPrimitive(version))
    }
}
