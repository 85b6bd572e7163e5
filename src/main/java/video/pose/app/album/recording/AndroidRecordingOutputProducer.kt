/*
 * Produces a derived recording output in two steps: encode re-exports a source's cuts into one
 * compressed mp4 inside a working directory, and pack turns that file into stored media plus a
 * proof. Both steps accept only sources whose audio policy is "withhold" and refuse to start while
 * the blocked callback reports capture as busy. The blocked, freeBytes and floorBytes callbacks
 * are shared by both steps and handed down to the exporter, packager and audit, so long work can
 * stop partway.
 */
package video.pose.app.album.recording

import android.content.Context
import video.pose.app.album.ClipTrimExporter
import video.pose.app.album.imports.ImportOutput
import video.pose.app.album.imports.ImportPackager
import video.pose.app.album.imports.ImportPlan
import video.pose.app.album.imports.ImportProbe
import video.pose.app.album.imports.ImportQuality
import video.pose.app.control.ImportEncoderLease
import video.pose.app.media.AndroidAssetFiles
import video.pose.app.media.OwnedMediaFile
import java.io.File

class AndroidRecordingOutputProducer(
    private val context: Context,
    private val sources: RecordingOutputSources,
    private val encoderLease: ImportEncoderLease,
    private val mediaRoot: File,
    private val blocked: () -> Boolean,
    private val freeBytes: () -> Long,
    private val floorBytes: () -> Long
) : RecordingSafeOutputEngine.Producer {
    override suspend fun encode(
        source: RecordingOutputSource,
        directory: File
    ): RecordingSafeOutputEngine.Encoding = checkNotNull(sources.withCuts(source, directory) { cuts ->
        require(source.audioPolicy == "withhold") { "source_audio_evidence_required" }
        check(!blocked()) { "capture_busy" }
        // cuts.first() throws on an empty list, so withCuts must hand over at least one cut.
        val first = cuts.first().probe
        // The first cut's probe, stretched to the whole source and flagged if any cut is HDR or 10-bit
        val plan = checkNotNull(
            ImportPlan.of(
                first.copy(
                    durationUs = source.durationUs(),
                    hdr = cuts.any { it.probe.hdr },
                    tenBit = cuts.any { it.probe.tenBit },
                    audioTrackCount = if (source.audioPolicy == "include") first.audioTrackCount else 0
                ),
                ImportQuality.COMPRESS
            )
        )
        val encoded = ClipTrimExporter(context).exportSafe(
            cuts = cuts,
            target = File(directory, "encoded.mp4"),
            plan = plan,
            encoderLease = encoderLease,
            blocked = { blocked() || !RecordingOutputScratch.allowed(directory, cuts.size, freeBytes(), floorBytes()) }
        )
        // The encoder names from the exporter's proof travel with the file so pack can put them in
        // the producer proof.
        RecordingSafeOutputEngine.Encoding(
            encoded.file,
            encoded.proof.videoEncoders,
            encoded.proof.audioEncoders
        )
    })

    override suspend fun pack(
        source: RecordingOutputSource,
        encoding: RecordingSafeOutputEngine.Encoding
    ): Pair<RecordingOutputInventory, RecordingProducerProof> {
        check(!blocked()) { "capture_busy" }
        require(source.audioPolicy == "withhold") { "source_audio_evidence_required" }
        val probe = ImportProbe.read(encoding.file)
        // The plan is rebuilt from a probe of the encoded file itself, not reused from encode.
        val plan = checkNotNull(ImportPlan.of(probe, ImportQuality.COMPRESS))
        // With audio withheld, this holds only when the encoded file's plan has audio disabled.
        require(plan.audioEnabled == (source.audioPolicy == "include"))
        val executionId = RecordingSafeOutputEngine.derivedExecution(source)
        val packed = ImportPackager(AndroidAssetFiles(mediaRoot)).packDerived(
            output = ImportOutput.read(encoding.file),
            owner = source.key.cameraId,
            streamId = RecordingOutputWire.streamId(source),
            plan = plan,
            executionId = executionId,
            bootId = "derived",
            busy = blocked,
            freeBytes = freeBytes,
            floorBytes = floorBytes
        )
        val inventory = RecordingOutputInventory.of(packed)
        // Packed samples are read back under mediaRoot; a path that reads as null fails the audit
        // with IllegalStateException.
        val audit = RecordingOutputSampleAudit.inspect(
            inventory = inventory,
            source = source,
            read = { path ->
                checkNotNull(OwnedMediaFile.readAll(mediaRoot, path))
            },
            blocked = blocked
        )
        // The proof binds the inventory to the source's producer version and digest and to the
        // encoders used.
        return inventory to RecordingProducerProof(
            producerVersion = source.producerVersion,
            sourceDigest = source.digest(),
            videoEncoders = encoding.videoEncoders,
            audioEncoders = encoding.audioEncoders,
            audit = audit
        )
    }
}
