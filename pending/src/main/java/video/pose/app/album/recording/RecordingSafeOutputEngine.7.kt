package video.pose.app.album.recording

import androidx.room.withTransaction
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import video.pose.app.album.imports.ImportPackagingException
import video.pose.app.interval.PoseV2Database
import video.pose.app.media.OwnedMediaPath
import java.io.File
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

// Checks that guard a recording output job, the JSON decoding helpers, the
// transactional row update with its suspending wrappers, and the nested
// Encoding and Producer types.
internal class RecordingSafeOutputEngine(
    private val owner: String,
    private val db: PoseV2Database,
    private val dao: RecordingSafeOutputDao,
    private val scratchRoot: File,
    private val blocked: () -> Boolean,
    private val now: () -> Long,
) {
    interface Producer {
        suspend fun encode(source: RecordingOutputSource, directory: File): Encoding
        @Throws(NoSuchAlgorithmException::class, ImportPackagingException::class)
        suspend fun pack(source: RecordingOutputSource, encoding: Encoding): Pair<RecordingOutputInventory, RecordingProducerProof>
    }

    data class Encoding(val file: File, val videoEncoders: Int, val audioEncoders: Int)

    /**
     * The output id must be "review-" plus 48 lowercase hex digits, and the attempt must not be
     * negative. Each attempt gets its own directory under the scratch root.
     */
    private fun workDirectory(row: RecordingSafeOutputJobRow): File { require(Regex("review-[0-9a-f]{48}").matches(row.outputId) && row.attempt >= 0); OwnedMediaPath.createRoot(scratchRoot); val file = OwnedMediaPath.resolve(scratchRoot, "${row.outputId}/${row.attempt}"); Files.createDirectories(file.toPath()); OwnedMediaPath.requireRoot(file); return file }
    /**
     * Accepts 1 byte up to 900 MiB (943,718,400 bytes). Symlinks are not followed. The blocked
     * check runs before each 64 KiB read, so hashing aborts with "capture_busy" mid-file.
     */
    private fun fileDigest(file: File): String { require(file.isFile && file.length() in 1 until 943_718_401L); val digest = MessageDigest.getInstance("SHA-256"); FileChannel.open(file.toPath(), StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use { channel -> val stream = Channels.newInputStream(channel); val bytes = ByteArray(64 * 1024); while (true) { if (blocked()) error("capture_busy"); val read = stream.read(bytes); if (read < 0) break; digest.update(bytes, 0, read) } }; return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) } }

    /** Re-checks the stored permit, inventory and proof against the row and its source. */
    private fun requireFrozen(row: RecordingSafeOutputJobRow, source: RecordingOutputSource) {
        permit(row, source)
        val inventory = inventory(row); val proof = proof(row)
        require(inventory.bootId == "derived" && inventory.data.streamId == row.streamId && inventory.data.cameraId == owner && inventory.data.executionId == Companion.derivedExecution(source) && inventory.data.durationUs == source.durationUs() && !inventory.data.audioEnabled)
        // Exactly one track, with id 1, and 2 to 10000 sealed assets with unique ids.
        require(inventory.data.tracks.map { it.trackId } == listOf(1)); val assets = inventory.data.sealedAssets(); require(assets.size in 2..10000 && assets.map { it.assetId }.distinct().size == assets.size)
        require(proof.producerVersion == source.producerVersion && proof.sourceDigest == row.sourceDigest && proof.videoEncoders in 1..32 && proof.audioEncoders == 0)
        // The audit is tied to this inventory by digest. With audio withheld, it must show zero
        // audio samples and no audio end.
        require(proof.audit.inventoryDigest == inventory.digest() && RecordingOutputWire.hash(proof.audit.sampleDigest) && RecordingOutputWire.positive(proof.audit.videoSamples) != null && proof.audit.videoEndUs == source.durationUs().toString() && proof.audit.audioSamples == "0" && proof.audit.audioEndUs == null && source.audioPolicy == "withhold")
    }

    private fun inventory(row: RecordingSafeOutputJobRow): RecordingOutputInventory = RecordingOutputWire.json.decodeFromJsonElement(RecordingOutputInventory.serializer(), RecordingOutputWire.strictObject(checkNotNull(row.inventoryJson)))
    /**
     * The producerVersion must be a JSON string, not a bare token, and must equal the current
     * producer.
     */
    private fun currentArtifact(encoded: String): JsonObject = RecordingOutputWire.strictObject(encoded).also { require((it["producerVersion"] as? JsonPrimitive)?.takeIf { value -> value.isString }?.content == "android-media3-recording-v2") }
    /**
     * Encoder counts must be present as JSON numbers; a quoted number or a missing key fails
     * before decoding.
     */
    private fun proof(row: RecordingSafeOutputJobRow): RecordingProducerProof = currentArtifact(checkNotNull(row.proofJson)).also { require(listOf("videoEncoders", "audioEncoders").all { key -> it[key]?.jsonPrimitive?.isString == false }) }.let { RecordingOutputWire.json.decodeFromJsonElement(RecordingProducerProof.serializer(), it) }
    private fun permit(row: RecordingSafeOutputJobRow, source: RecordingOutputSource): RecordingSourcePermit { val permit = RecordingOutputWire.json.decodeFromJsonElement(RecordingSourcePermit.serializer(), currentArtifact(checkNotNull(row.permitJson))); require(permit.matches(row.outputId, source)); return permit }
    /**
     * Returns false if the row changed since it was read.
     */
    private suspend fun pause(row: RecordingSafeOutputJobRow, reason: String): Boolean = change(row) { it.copy(status = "PAUSED", lastError = reason.take(64)) }

    private suspend fun change(row: RecordingSafeOutputJobRow, mutation: (RecordingSafeOutputJobRow) -> RecordingSafeOutputJobRow): Boolean = changeRow(row, mutation) != null

    /**
     * Optimistic check: if the stored row no longer equals the caller's copy, nothing is written
     * and null comes back, so a stale snapshot never overwrites a newer state.
     */
    private suspend fun changeRow(row: RecordingSafeOutputJobRow, mutation: (RecordingSafeOutputJobRow) -> RecordingSafeOutputJobRow): RecordingSafeOutputJobRow? = db.withTransaction {
        val current = dao.job(owner, row.outputId)
        if (current != row) return@withTransaction null
        val next = mutation(row).copy(updatedAt = now())
        // A mutation may change status and results but never the source, its digest, the output id
        // or the owner.
        require(next.sourceJson == row.sourceJson && next.sourceDigest == row.sourceDigest && next.outputId == row.outputId && next.owner == row.owner)
        // Exactly one row must be updated, or the transaction throws and rolls back.
        check(dao.update(next) == 1)
        next
    }

    companion object {
        /** 15 hex digits always fit in a positive Long, so the result stays negative. */
        internal fun derivedExecution(source: RecordingOutputSource): Long = -((source.digest().take(15).toLong(16)) + 1L)
    }
}
