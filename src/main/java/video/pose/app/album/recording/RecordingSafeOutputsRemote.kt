/*
 * Declares suspending remote calls that each return a RecordingOutputAnswer: prepare yields a
 * source permit, and register sends a permit back together with inventory and proof.
 */
package video.pose.app.album.recording

import kotlinx.serialization.json.JsonObject

interface RecordingSafeOutputsRemote {
    suspend fun prepare(
        outputId: String,
        source: RecordingOutputSource,
    ): RecordingOutputAnswer<RecordingSourcePermit>

    suspend fun register(
        outputId: String,
        source: RecordingOutputSource,
        permit: RecordingSourcePermit,
        inventory: RecordingOutputInventory,
        proof: RecordingProducerProof,
    ): RecordingOutputAnswer<Unit>

    /**
     * Names the source and inventory by their digests only, and its answer carries a JSON object.
     */
    suspend fun publish(
        outputId: String,
        sourceDigest: String,
        inventoryDigest: String,
    ): RecordingOutputAnswer<JsonObject>
}
