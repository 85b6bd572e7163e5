/*
 * Builds and re-checks a verified description of one camera's media for a settled recording
 * interval. details reads the journal row, the creation evidence and every stream, track, part,
 * upload and timing row, and rejects anything inconsistent. It reduces each stream to a wire input
 * carrying cut bounds and a timing digest. snapshot exposes the result, or null on failure.
 * isCurrent repeats the cheap row checks without throwing. withCuts rebuilds the snapshot,
 * requires it to equal the caller's source, and hands the data on while a lease is held on the
 * asset paths.
 */
package video.pose.app.album.recording

import java.io.File
import java.math.BigInteger
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import video.pose.app.album.SafeTrimCut
import video.pose.app.interval.JournalRowChecks
import video.pose.app.interval.PoseV2Database
import video.pose.app.media.DirectorySync
import video.pose.app.media.ManagedMediaLeases
import video.pose.app.media.MediaAssetRow
import video.pose.app.media.MediaStreamRow
import video.pose.app.media.MediaTrackRow
import video.pose.app.media.OsDirectorySync
import video.pose.core.interval.IntervalExecution
import video.pose.core.media.PartTiming
import video.pose.core.media.TimingPolicy
import video.pose.core.media.TimingProvenance

/**
 * blocked is polled by checkIdle before each database pass, so a busy capture aborts a snapshot
 * with capture_busy.
 */
class RoomRecordingSafeOutputSource internal constructor(
    private val camera: String,
    private val db: PoseV2Database,
    internal val mediaRoot: File,
    private val leases: ManagedMediaLeases,
    private val creation: RecordingCreationEvidenceRemote,
    internal val blocked: () -> Boolean,
    internal val freeBytes: () -> Long,
    internal val floorBytes: () -> Long,
    internal val directorySync: DirectorySync = OsDirectorySync,
) : RecordingOutputSources {
    /**
     * Pairs one stream's database rows with the origin derived from its video parts and the wire
     * form placed in the source.
     */
    internal data class Input(
        val stream: MediaStreamRow,
        val tracks: List<MediaTrackRow>,
        val assets: List<MediaAssetRow>,
        val origin: RecordingSourceMath.Origin,
        val wire: RecordingOutputInput,
    )

    /**
     * inputs are in the same order as the execution's segments and as source.inputs.
     */
    internal data class Snapshot(val source: RecordingOutputSource, val inputs: List<Input>)

    /**
     * Cancellation is rethrown so coroutine cancellation still propagates. Every other exception
     * becomes null, which is the same result as a missing journal row or missing creation
     * evidence: a failed require, capture_busy, a missing row or an overflow.
     */
    override suspend fun snapshot(sessionId: String, runId: String): RecordingOutputSource? = withContext(Dispatchers.IO) {
        try { details(sessionId, runId)?.source } catch (danger: CancellationException) { throw danger } catch (ignored: Exception) { null }
    }

    /**
     * Runs the same row checks as details, but returns false instead of throwing. It does not poll
     * checkIdle and does not re-read individual parts.
     */
    override suspend fun isCurrent(source: RecordingOutputSource): Boolean {
        if (source.key.cameraId != camera) return false
        val row = db.cameraJournalDao().interval(camera, source.key.sessionId, source.key.runId) ?: return false
        // The revision is compared as text because the source stores it as a string.
        if (row.revision.toString() != source.executionRevision ||
            RecordingSourceMath.executionDigest(row.payloadJson) != source.executionDigest
        ) return false
        source.inputs.forEach { input ->
            val stream = db.mediaIndexDao().stream(input.streamId) ?: return false
            if (stream.cameraId != camera ||
                stream.executionId.toString() != input.executionId ||
                stream.bootId != input.bootId ||
                stream.endedElapsedMs == null ||
                stream.status !in setOf("ENDED", "FAILED")
            ) return false
            // A stream with no retention row passes, because null is not in the set.
            if (db.albumDao().retention(input.streamId)?.state in setOf("RETIRING", "RETIRED")) return false
            if (db.mediaIndexDao().streamTimingInvalid(input.streamId) != null) return false
            if (db.mediaIndexDao().untrustedAssetCount(
                    input.streamId,
                    "assurance_retracted",
                ) != 0
            ) return false
            if (db.mediaIndexDao().streamTimingFinal(input.streamId) == null) return false
            // Every track must still hold exactly the parts recorded in the source.
            input.assets.groupBy { it.getValue("trackId").jsonPrimitive.int }.forEach { (track, items) ->
                if (db.mediaIndexDao().partCount(input.streamId, track) != items.count {
                        // Only PART assets are counted, so the INIT asset is excluded. For
                        // example, a track holding one INIT and three PARTs needs a partCount of
                        // 3.
                        it.getValue("kind").jsonPrimitive.content == "PART"
                    }
                ) return false
            }
        }
        return true
    }

    override suspend fun <T> withCuts(
        source: RecordingOutputSource,
        directory: File,
        consume: suspend (List<SafeTrimCut>) -> T,
    ): T = withContext(Dispatchers.IO) {
        // This fails fast with capture_busy before any rows are read.
        checkIdle()
        // Throws when details finds no journal row or no usable creation evidence.
        val detail = checkNotNull(details(source.key.sessionId, source.key.runId))
        // Any difference between the rebuilt source and the caller's source rejects the call, so
        // cuts are only produced for data that still matches.
        if (detail.source != source) throw IllegalArgumentException("source_changed")
        // toSet removes duplicate paths before they are leased.
        val paths = detail.inputs.flatMap { it.assets }.map { it.relativePath }.toSet()
        // The lease key is derived from the output id. The five-argument overload runs inside the
        // lease and receives the lease value.
        RecordingSourceLeases.withLease(leases, "recording-safe:${RecordingOutputWire.outputId(source)}", paths) {
            withCuts(detail, source, directory, it, consume)
        }
    }

    private suspend fun details(sessionId: String, runId: String): Snapshot? {
        checkIdle()
        val row = db.cameraJournalDao().interval(camera, sessionId, runId) ?: return null
        // Numeric safety is checked on the raw JSON tree before the typed decode.
        RecordingSourceMath.requireSafeNumbers(RecordingOutputWire.json.parseToJsonElement(row.payloadJson))
        val execution = JournalRowChecks.json.decodeFromString(IntervalExecution.serializer(), row.payloadJson)
        require(JournalRowChecks.intervalMatches(camera, row, execution))
        RecordingSourceMath.requireSettled(execution)
        val key = RecordingOutputKey(execution.plan.riderDeviceId, sessionId, runId, camera)
        // Only an Ok answer is used; any other answer yields null rather than an exception.
        val creationEvidence = (
            creation.resolve(key) as? RecordingOutputAnswer.Ok<*>
        )?.value as RecordingCreationEvidence? ?: return null
        // The evidence must be for exactly this key, created by the rider device, and both digests
        // must be well-formed hashes.
        require(creationEvidence.key == key && creationEvidence.creatorDeviceId == key.riderId &&
            RecordingOutputWire.hash(creationEvidence.creationDigest) &&
            RecordingOutputWire.hash(creationEvidence.evidenceDigest)
        )
        // Running total of assets across all streams, capped at 10 000.
        var assetCount = 0
        // Produces one Input per execution segment, and each segment's stream must satisfy the
        // same rules as isCurrent.
        val inputs = execution.segments.map { segment ->
            checkIdle()
            val stream = checkNotNull(db.mediaIndexDao().stream(segment.streamId))
            require(stream.cameraId == camera && stream.executionId == segment.executionId &&
                stream.bootId == segment.bootId
            )
            require(stream.status in setOf("ENDED", "FAILED") && stream.endedElapsedMs != null)
            require(db.albumDao().retention(stream.streamId)?.state !in setOf("RETIRING", "RETIRED"))
            require(db.mediaIndexDao().streamTimingInvalid(stream.streamId) == null)
            require(db.mediaIndexDao().untrustedAssetCount(
                stream.streamId,
                "assurance_retracted",
            ) == 0)
            require(db.mediaIndexDao().streamTimingFinal(stream.streamId) != null)
            val tracks = db.mediaIndexDao().tracks(stream.streamId).sortedBy { it.trackId }
            // Tracks must be exactly [1], or [1, 2] when audio is enabled.
            require(tracks.map { it.trackId } == if (stream.audioEnabled) listOf(1, 2) else listOf(1))
            require(tracks.all {
                it.timescale in 1L..1_000_000L && it.kind == if (it.trackId == 1) "VIDEO" else "AUDIO"
            })
            val end = checkNotNull(segment.streamEnd)
            // No parts may be lost, and the stream end must list a last sequence for each track
            // and no others.
            require(end.lost.isEmpty() && end.lastPartSeq.keys == tracks.map { it.trackId }.toSet())
            val assets = mutableListOf<MediaAssetRow>()
            val timings = mutableListOf<JsonObject>()
            // streamBound is the largest error bound over the video parts, and parts counts those
            // video parts.
            var streamBound = 0L
            var parts = 0L
            tracks.forEach { track ->
                val init = checkNotNull(db.mediaIndexDao().assetByAssetId(track.initAssetId))
                require(init.kind == "INIT" && init.streamId == stream.streamId && init.trackId == track.trackId)
                val collected = mutableListOf(init)
                var expectedSequence = 1L
                // Parts are paged in and must be numbered contiguously from 1.
                while (true) {
                    checkIdle()
                    // The last accepted sequence is passed as the cursor with a page size of 128.
                    // The loop stops on the first empty page.
                    val chunk = db.mediaIndexDao().parts(stream.streamId, track.trackId, expectedSequence - 1L, 128)
                    if (chunk.isEmpty()) break
                    // Each part must carry the next sequence, a positive duration, a non-negative
                    // decode start and ordered sample times.
                    chunk.forEach { part ->
                        require(part.partSequence == expectedSequence && part.kind == "PART" &&
                            part.streamId == stream.streamId && part.trackId == track.trackId &&
                            (part.durationTicks ?: 0L) > 0L && (part.decodeStartTicks ?: -1L) >= 0L
                        )
                        val firstSample = part.firstSampleElapsedUs
                        val lastSample = part.lastSampleElapsedUs
                        require(firstSample != null && lastSample != null && lastSample >= firstSample)
                        collected += part
                        expectedSequence = checkNotNull(part.partSequence) + 1L
                    }
                    // Checked per page, so an oversized track fails before all of it is paged in.
                    require(collected.size + assetCount <= RecordingOutputWire.MAX_ASSETS)
                }
                // For example, parts 1..5 leave expectedSequence at 6, so lastPartSeq must be 5.
                // At least one part is required.
                require(expectedSequence - 1L == end.lastPartSeq.getValue(track.trackId) && expectedSequence > 1L)
                require(db.mediaIndexDao().partCount(stream.streamId, track.trackId).toLong() == expectedSequence - 1L)
                val segments = collected.drop(1)
                // Only the audio track may begin at a non-zero decode start.
                require(segments.first().decodeStartTicks == 0L || track.trackId == 2)
                if (track.trackId == 1) {
                    // The first video part must be independently decodable and depend on part 1.
                    require(segments.first().independent &&
                        segments.first().dependencyStartPart == 1L
                    )
                }
                // Decode times must be gapless: a previous part starting at 0 with duration 3000
                // forces the next to start at 3000. addExact throws on overflow.
                segments.zipWithNext().forEach { (previous, next) ->
                    require(next.decodeStartTicks == Math.addExact(
                        previous.decodeStartTicks!!,
                        previous.durationTicks!!,
                    ))
                }
                collected.forEach { asset ->
                    checkIdle()
                    // Applies to the INIT asset as well as the parts; the size must lie between 1
                    // byte and 16 MiB.
                    require(asset.state in setOf("SEALED", "VERIFIED") &&
                        asset.sizeBytes in 1..MAX_PART_BYTES &&
                        RecordingOutputWire.hash(asset.sha256Hex)
                    )
                    // The original upload must be verified, with a receipt owned by this camera.
                    val upload = checkNotNull(db.mediaIndexDao().originalUploadIntent(asset.assetId))
                    require(upload.state == "VERIFIED" && upload.receiptId != null &&
                        upload.receiptOwner == camera
                    )
                    val stored = checkNotNull(db.mediaIndexDao().assetTiming(asset.assetId))
                    val timing = PartTiming.fromStored(
                        stored.provenance,
                        stored.policyVersion,
                        stored.errorBoundUs,
                        stored.reason,
                    )
                    require(TimingPolicy.isSupported(timing.policyVersion))
                    // INIT assets need NOT_APPLICABLE, video parts need VERIFIED_REALTIME with a
                    // bound, and audio parts need TRACK_NOT_ASSURED.
                    if (asset.kind == "INIT") {
                        require(timing.provenance == TimingProvenance.NOT_APPLICABLE)
                    } else if (track.trackId == 1) {
                        require(timing.provenance == TimingProvenance.VERIFIED_REALTIME)
                        val assetBound = checkNotNull(timing.errorBoundUs)
                        // For example, bounds of 400 and 900 leave streamBound at 900.
                        streamBound = max(streamBound, assetBound)
                        parts++
                    } else {
                        require(timing.provenance == TimingProvenance.TRACK_NOT_ASSURED)
                    }
                    // One timing entry per asset, INIT included, in collection order.
                    timings += buildJsonObject {
                        put("assetId", asset.assetId)
                        put("timing", RecordingSourceMath.timing(timing))
                    }
                }
                // assetCount accumulates across tracks and streams, and the cap is re-checked
                // after each track.
                assets += collected
                assetCount += collected.size
                require(assetCount <= RecordingOutputWire.MAX_ASSETS)
            }
            val video = tracks.single { it.trackId == 1 }
            // The origin is anchored only on video parts, using the video track's timescale.
            val origin = RecordingSourceMath.origin(assets.filter { it.trackId == 1 && it.kind == "PART" }.map {
                RecordingSourceMath.Anchor(
                    it.firstSampleElapsedUs!!,
                    it.decodeStartTicks!!,
                    video.timescale,
                )
            })
            // The cut bounds take the stream's error bound into account. They are written to the
            // wire as strings.
            val cut = RecordingSourceMath.cut(execution, segment, streamBound, origin)
            val descriptors = assets.map { asset ->
                RecordingSourceMath.descriptor(stream, tracks.single { it.trackId == asset.trackId }, asset)
            }
            // Numbers are written as strings. This JSON is only digested; the object itself is not
            // stored in the source.
            val timingEvidence = buildJsonObject {
                put("identity", buildJsonObject {
                    put("executionId", stream.executionId.toString())
                    put("bootId", stream.bootId)
                })
                put("verdict", "assured")
                put("boundUs", streamBound.toString())
                put("detail", JsonNull)
                put("registered", parts.toString())
                put("withdrawalEpoch", "0")
                put("assets", JsonArray(timings))
            }
            val timingDigest = RecordingOutputWire.digest(timingEvidence)
            Input(
                stream,
                tracks,
                assets,
                origin,
                RecordingOutputInput(
                    stream.streamId,
                    stream.executionId.toString(),
                    stream.bootId,
                    cut.first.toString(),
                    cut.second.toString(),
                    timingDigest,
                    descriptors,
                ),
            )
        }
        // The source carries a digest over every input's bounds, in segment order.
        val bounds = JsonArray(inputs.map { RecordingSourceMath.bounds(it.wire) })
        // Positional arguments: creation digest, revision, execution digest, evidence digest,
        // bounds digest, inputs, then the literal "withhold".
        val source = RecordingOutputSource(
            key,
            creationEvidence.creationDigest,
            row.revision.toString(),
            RecordingSourceMath.executionDigest(row.payloadJson),
            creationEvidence.evidenceDigest,
            RecordingOutputWire.digest(bounds),
            inputs.map { it.wire },
            "withhold",
        )
        source.validate()
        // Re-reads the rows after the build, so changes made while the snapshot was being
        // assembled reject it as source_changed.
        require(isCurrent(source)) { "source_changed" }
        return Snapshot(source, inputs)
    }

    /**
     * Cancellation is checked before the blocked flag, so a cancelled caller sees cancellation
     * rather than capture_busy.
     */
    private suspend fun checkIdle() {
        coroutineContext.ensureActive()
        if (blocked()) throw IllegalStateException("capture_busy")
    }

    companion object {
        /**
         * 16 MiB, the largest accepted asset size.
         */
        private const val MAX_PART_BYTES = 16_777_216L
        internal val MILLION: BigInteger = BigInteger.valueOf(1_000_000L)
    }
}
