package video.pose.app.album.recording

import java.io.File
import java.security.NoSuchAlgorithmException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import video.pose.app.album.imports.ImportPackagingException
import video.pose.app.album.imports.ImportPackagingPaused
import video.pose.app.album.imports.ImportTranscoder
import video.pose.app.interval.PoseV2Database
import video.pose.app.media.RoomMediaIndex

/**
 * Turns a recording source into an encoded, packed and published output.
 * Preparation, registration, uploading and publication are separately gated.
 */
class RecordingSafeOutputEngine(
    private val owner: String,
    private val db: PoseV2Database,
    private val dao: RecordingSafeOutputDao,
    private val sources: RecordingOutputSources,
    private val remote: RecordingSafeOutputsRemote,
    private val index: RoomMediaIndex,
    private val blocked: () -> Boolean,
    private val kickUploader: () -> Unit,
    private val producer: Producer
) {
    // Runs the job's current stage once.
    private suspend fun advance(row: RecordingSafeOutputJobRow, source: RecordingOutputSource, expensive: Boolean): Boolean {
        if (blocked()) return false
        var current = row
        return try {
            if (!sources.isCurrent(source)) {
                change(current) { it.copy(status = "INVALIDATED", error = "source_changed") }
                return false
            }
            // A row that differs from the stored one is a stale snapshot, so nothing is written
            // and another pass works from the fresh row.
            if (dao.job(owner, current.outputId) != current) return false
            when (current.stage) {
                "PREPARING" -> when (val answer = remote.prepare(current.outputId, source)) {
                    is RecordingOutputAnswer.Ok -> {
                        require(answer.value.matches(current.outputId, source))
                        change(current) {
                            it.copy(
                                stage = "ENCODING",
                                permitJson = RecordingOutputWire.json.encodeToString(RecordingSourcePermit.serializer(), answer.value)
                            )
                        }
                    }
                    is RecordingOutputAnswer.Refused -> pause(current, answer.reason)
                    RecordingOutputAnswer.Unknown -> false
                }
                "ENCODING" -> if (expensive) {
                    // Bumping the attempt claims the job before the costly encode, and a null
                    // result means the row changed and the claim was lost. addExact throws on
                    // overflow, which pauses the job.
                    val claimed = changeRow(current) { it.copy(attempt = Math.addExact(it.attempt, 1)) } ?: return false
                    current = claimed
                    val output = workDirectory(claimed)
                    val encoding = producer.encode(source, output)
                    require(encoding.file == File(output, "encoded.mp4") && encoding.file.isFile)
                    // At least one video encoder is required, and audio encoders must exist only
                    // when the policy is "include".
                    require(
                        encoding.videoEncoders > 0 &&
                            (if (source.audioPolicy == "include") encoding.audioEncoders > 0 else encoding.audioEncoders == 0)
                    )
                    // Encoding can take long, so the source and the block are checked again before
                    // its result is saved.
                    if (!sources.isCurrent(source)) return false
                    if (blocked()) return false
                    val evidence = buildJsonObject {
                        put("videoEncoders", encoding.videoEncoders)
                        put("audioEncoders", encoding.audioEncoders)
                        // The digest lets PACKAGING detect that the encoded file changed on disk
                        // between stages.
                        put("encodedSha256", fileDigest(encoding.file))
                    }.toString()
                    change(claimed) { it.copy(stage = "PACKAGING", proofJson = evidence) }
                } else false
                "PACKAGING" -> if (expensive) {
                    val evidence = encodingEvidence(current)
                    val file = File(workDirectory(current), "encoded.mp4")
                    if (!file.isFile) {
                        // A missing encoded file sends the job back to ENCODING and drops the
                        // stale evidence.
                        return change(current) { it.copy(stage = "ENCODING", proofJson = null, error = null) }
                    }
                    require(fileDigest(file) == evidence.getValue("encodedSha256").jsonPrimitive.content) { "safe_encoded_changed" }
                    val encoding = Encoding(
                        file,
                        evidence.getValue("videoEncoders").jsonPrimitive.int,
                        evidence.getValue("audioEncoders").jsonPrimitive.int
                    )
                    require(current.inventoryJson == null) { "safe_inventory_already_frozen" }
                    // The pack is built only for the exact row, source and digest this job was
                    // created with.
                    require(
                        dao.job(owner, current.outputId) == current &&
                            current.sourceJson == source.encode() &&
                            current.sourceDigest == source.digest()
                    ) { "safe_pack_generation_changed" }
                    // These checks fail before packing if this stream or execution id is already
                    // enrolled for another job.
                    require(!index.indexed(current.streamId)) { "safe_pack_already_enrolled" }
                    val execution = db.mediaIndexDao().streamOfExecution(owner, derivedExecution(source))
                    require(execution == null || execution.streamId == current.streamId) { "safe_execution_collision" }
                    val (inventory, proof) = producer.pack(source, encoding)
                    // The proof must be bound to this job's source and to the inventory it comes
                    // with.
                    require(proof.sourceDigest == current.sourceDigest && proof.audit.inventoryDigest == inventory.digest())
                    if (!sources.isCurrent(source)) return false
                    if (blocked()) return false
                    change(current) {
                        it.copy(
                            stage = "REGISTERING",
                            inventoryJson = RecordingOutputWire.json.encodeToString(RecordingOutputInventory.serializer(), inventory),
                            proofJson = RecordingOutputWire.json.encodeToString(RecordingProducerProof.serializer(), proof)
                        )
                    }
                } else false
                "REGISTERING" -> when (
                    val answer = remote.register(
                        current.outputId,
                        source,
                        permit(current, source),
                        inventory(current),
                        proof(current)
                    )
                ) {
                    is RecordingOutputAnswer.Ok -> change(current) { it.copy(stage = "ENROLLING") }
                    is RecordingOutputAnswer.Refused -> pause(current, answer.reason)
                    RecordingOutputAnswer.Unknown -> false
                }
                "ENROLLING" -> {
                    val packed = inventory(current).packed()
                    if (!index.enrollWhole(
                            packed.stream,
                            packed.tracks,
                            packed.assets,
                            packed.sealedElapsedMs,
                            blocked,
                            {
                                // Enrollment keeps going only while the row is unchanged, the
                                // source is current and nothing blocks.
                                dao.job(owner, current.outputId) == current && sources.isCurrent(source) && !blocked()
                            }
                        )
                    ) return false
                    val uploading = change(current) { it.copy(stage = "UPLOADING") }
                    // The uploader is kicked only when the move to UPLOADING was stored.
                    if (uploading) kickUploader()
                    uploading
                }
                "UPLOADING" -> {
                    val complete = inventory(current).data.sealedAssets().all { asset ->
                        if (blocked()) return false
                        val intent = db.mediaIndexDao().originalUploadIntent(asset.assetId)
                        // An asset counts only once its upload intent is VERIFIED with a receipt.
                        // With no sealed assets, all() is true and the job goes straight to
                        // PUBLISHING.
                        intent?.state == "VERIFIED" && intent.receiptId != null
                    }
                    if (complete) change(current) { it.copy(stage = "PUBLISHING") }
                    else {
                        kickUploader()
                        false
                    }
                }
                "PUBLISHING" -> when (
                    val answer = remote.publish(current.outputId, current.sourceDigest, inventory(current).digest())
                ) {
                    is RecordingOutputAnswer.Ok -> {
                        val published = answer.value
                        // The publication is recorded before the source check, so a publish that
                        // lands after the source changed is still kept, while the job is marked
                        // INVALIDATED.
                        publication(current, published)
                        if (!sources.isCurrent(source)) {
                            change(current) { it.copy(status = "INVALIDATED", error = "source_changed") }
                        } else {
                            change(current) { it.copy(stage = "DONE", publicationJson = published.toString()) }
                        }
                    }
                    is RecordingOutputAnswer.Refused -> pause(current, answer.reason)
                    RecordingOutputAnswer.Unknown -> false
                }
                "DONE" -> false
                else -> pause(current, "unsupported_stage")
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that the catch below cannot swallow it or pause the job
            // over it.
            throw e
        } catch (e: Exception) {
            // Pauses, lease loss and a busy capture are transient, so the job stays ACTIVE and is
            // retried later.
            if (blocked() || e is ImportTranscoder.Paused || e is ImportPackagingPaused || e is RecordingSourceLeaseUnavailable || e.message == "capture_busy") false
            else {
                // Only an ACTIVE job is paused, so an INVALIDATED or already paused row keeps its
                // status.
                if (current.status == "ACTIVE") pause(current, "safe_stage_failed")
                false
            }
        }
    }

    interface Producer {
        suspend fun encode(source: RecordingOutputSource, directory: File): Encoding

        @Throws(NoSuchAlgorithmException::class, ImportPackagingException::class)
        suspend fun pack(source: RecordingOutputSource, encoding: Encoding): Pair<RecordingOutputInventory, RecordingProducerProof>
    }

    companion object {
        // Negative execution id derived from the first 15 hex digits of the source digest.
        internal fun derivedExecution(source: RecordingOutputSource): Long =
            -(source.digest().take(15).toLong(16) + 1L)
    }
}
