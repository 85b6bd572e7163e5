/*
 * Keeps the media index (streams, their video and audio tracks, init and part assets, per-asset
 * and per-stream timing records, original-upload intents and codec capability probes) in Room
 * tables and checks each write against what is already stored. A stream is opened first, then its
 * tracks, then assets are staged and sealed against a track and its init asset, and finally the
 * stream is ended. Repeated calls with identical data return quietly, while any change to a stored
 * field throws. Stream timing facts combine the stream status, the first invalidation, the first
 * finalisation and a count of retracted assets, and the disposition, decision and effective-timing
 * reads are built from them. Capabilities are stored as one row whose payload JSON nests the rate
 * verdicts next to the caller's payload.
 */
package video.pose.app.media

import androidx.room.withTransaction
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import video.pose.app.interval.PoseV2Database
import video.pose.core.media.AssetKind
import video.pose.core.media.AssetState
import video.pose.core.media.CapabilityKey
import video.pose.core.media.CapabilityStatus
import video.pose.core.media.CodecCapability
import video.pose.core.media.CodecCapabilityStore
import video.pose.core.media.DisplayCreatedAnchor
import video.pose.core.media.MediaIndexStore
import video.pose.core.media.MediaTracks
import video.pose.core.media.PartTiming
import video.pose.core.media.PendingStreamVeto
import video.pose.core.media.RateVerdict
import video.pose.core.media.SealedAsset
import video.pose.core.media.StreamDescriptor
import video.pose.core.media.StreamStatus
import video.pose.core.media.StreamTimingDisposition
import video.pose.core.media.StreamTimingEvidence
import video.pose.core.media.StreamTimingFacts
import video.pose.core.media.StreamTimingInvalid
import video.pose.core.media.StreamTimingStore
import video.pose.core.media.StreamVetoStore
import video.pose.core.media.TimingDecision
import video.pose.core.media.TimingEvidenceReader
import video.pose.core.media.TimingUntrustedReason
import video.pose.core.media.TrackDescriptor
import video.pose.core.media.TrackKind
import video.pose.core.media.assetIdFor
import video.pose.core.media.relativePathFor

/**
 * Room-backed media index: streams, tracks, assets, their timing evidence and codec capabilities,
 * all kept in [PoseV2Database]. Every public operation runs inside one database transaction.
 */
class RoomMediaIndex internal constructor(private val db: PoseV2Database) : MediaIndexStore, CodecCapabilityStore,
    StreamTimingStore, TimingEvidenceReader, StreamVetoStore {
    /**
     * Fetched from the database on every access rather than cached, so each call goes through the
     * current PoseV2Database instance.
     */
    internal val dao get() = db.mediaIndexDao()

    /**
     * Opening is idempotent: a stream row that already exists is compared with the descriptor, and
     * nothing is written when they agree.
     */
    override suspend fun openStream(s: StreamDescriptor) {
        db.withTransaction {
            val x = dao.stream(s.streamId)
            if (x != null) {
                // Status, end time, end reason and the rest of the payload are left out of this
                // comparison, so a reopen of an ended stream with the same plan fields still
                // succeeds.
                val same = x.cameraId == s.cameraId && x.executionId == s.executionId &&
                    x.codecMime == s.codecMime && x.audioEnabled == s.audioEnabled &&
                    x.bootId == s.bootId && x.startedElapsedMs == s.startedElapsedMs
                if (!same) throw IllegalArgumentException(
                    "openStream conflict for streamId=${s.streamId}: immutable plan fields differ")
                // A reopen that declares a display anchor must declare the stored one
                DisplayCreatedAnchor.of(s.payloadJson)?.let { a ->
                    if (a != DisplayCreatedAnchor.of(x.payloadJson)) throw IllegalArgumentException(
                        "openStream conflict for streamId=${s.streamId}: display anchor differs")
                }
                // Returning here leaves the stored row untouched, including its status, so a
                // reopen never moves a terminal stream back to WRITING.
                return@withTransaction
            }
            // A new stream always starts as WRITING with no end time and no end reason; endStream
            // fills those in later.
            dao.insertStream(MediaStreamRow(
                s.streamId, s.cameraId, s.executionId, "WRITING", s.codecMime,
                s.audioEnabled, s.bootId, s.startedElapsedMs, null, null, s.payloadJson))
        }
    }

    override suspend fun putTrack(t: TrackDescriptor) {
        db.withTransaction {
            val s = dao.stream(t.streamId) ?: throw IllegalStateException(
                "putTrack requires an open stream: ${t.streamId}")
            // Each track kind has exactly one fixed track id, so at most one track per kind can
            // exist for a stream.
            if (t.trackId != MediaTracks.idFor(t.kind)) throw IllegalArgumentException(
                "trackId ${t.trackId} does not match ${t.kind}")
            if (t.kind == TrackKind.AUDIO && !s.audioEnabled) throw IllegalArgumentException(
                "audio track on an audio-OFF stream")
            if (t.timescale <= 0L || t.codecs.isBlank()) throw IllegalArgumentException("invalid track format")
            val initAssetId = assetIdFor(t.streamId, t.trackId, null)
            if (t.initAssetId != initAssetId) throw IllegalArgumentException("track requires its deterministic init identity")
            val row = MediaTrackRow(
                t.streamId, t.trackId, t.kind.name, t.codecs, t.timescale, initAssetId, t.payloadJson)
            // The whole row is compared, payload JSON included, so re-putting with a different
            // payload also counts as a conflict.
            val existing = dao.track(t.streamId, t.trackId)
            if (existing != null) {
                // A track is frozen once written: the same track may be re-put, never changed
                if (existing != row) throw IllegalStateException("frozen track conflict for ${t.streamId}/${t.trackId}")
            } else {
                // Only a new track is refused on a terminal stream; re-putting an identical track
                // after the stream has ended still passes the check above.
                if (s.status != "WRITING") throw IllegalStateException("cannot add a track to a terminal stream")
                dao.insertTrack(row)
            }
        }
    }

    /** Records [a] as STAGED together with its original upload intent; a repeat must match the stored asset. */
    override suspend fun stage(a: SealedAsset): Long = db.withTransaction {
        // Validation runs first, even on a repeat, so a repeat whose track or init is no longer
        // valid fails before the stored row is consulted.
        validateDescriptor(a)
        val existing = dao.assetByAssetId(a.assetId)
        if (existing != null) {
            checkSameIdentity(existing, a)
            checkIntent(existing)
            // A repeat returns the stored ordinal and writes nothing, so a repeat that carries
            // timing never adds timing the first stage left out.
            return@withTransaction existing.captureOrdinal
        }
        // The state is forced to STAGED whatever the caller passed, and the value returned is the
        // id from this insert.
        val id = dao.insertAsset(rowFromAsset(a.copy(state = AssetState.STAGED)))
        a.timing?.let { dao.insertAssetTiming(MediaAssetTimingRow(a.assetId, it.provenance.wire, it.policyVersion, it.errorBoundUs, it.reason?.wire)) }
        // The intent starts as WAITING_SOURCE, which checkIntent later expects of every STAGED
        // asset.
        dao.insertOriginalUploadIntent(OriginalUploadIntentRow(a.assetId, INTENT_WAITING_SOURCE))
        id
    }

    /** Moves a staged asset to SEALED; sealing an already sealed asset with the same identity is a no-op. */
    override suspend fun seal(a: SealedAsset): Long = db.withTransaction {
        validateDescriptor(a)
        // Seals and admits the source intent together; a SEALED or VERIFIED row is returned as it is.
        sealChecked(a)
    }

    /** A staged asset must still wait for its source, any later state must not. */
    internal suspend fun checkIntent(row: MediaAssetRow) {
        val u = dao.originalUploadIntent(row.assetId) ?: throw IllegalStateException(
            "asset is missing its original upload intent: ${row.assetId}")
        // Both sides must agree: a STAGED asset with any other intent state fails, and so does a
        // SEALED or VERIFIED asset whose intent is still WAITING_SOURCE.
        if ((row.state == "STAGED") != (u.state == INTENT_WAITING_SOURCE))
            throw IllegalStateException("asset ${row.state} disagrees with intent ${u.state}: ${row.assetId}")
    }

    internal suspend fun checkSameIdentity(row: MediaAssetRow, a: SealedAsset) {
        // State, capture ordinal and timing are not part of the immutable descriptor
        if (assetFromRow(row).copy(state = AssetState.SEALED, captureOrdinal = 0L)
            != a.copy(state = AssetState.SEALED, captureOrdinal = 0L, timing = null))
            throw IllegalStateException("immutable descriptor conflict for assetId=${a.assetId}")
        // Timing is compared only when the caller supplies it; a repeat without timing matches
        // whatever timing is stored, including none.
        a.timing?.let { t ->
            if (storedTiming(a.assetId) != t)
                throw IllegalStateException("immutable timing conflict for assetId=${a.assetId}")
        }
    }

    private suspend fun storedTiming(assetId: String): PartTiming? =
        dao.assetTiming(assetId)?.let {
            PartTiming.fromStored(it.provenance, it.policyVersion, it.errorBoundUs, it.reason)
        }

    /** Stored timing of an indexed asset, [PartTiming.LEGACY] when none was recorded; null for unknown assets. */
    override suspend fun timingOf(assetId: String): PartTiming? = db.withTransaction {
        // The asset row is looked up first so that a missing asset gives null while a known asset
        // without a timing row gives LEGACY.
        dao.assetByAssetId(assetId) ?: return@withTransaction null
        storedTiming(assetId) ?: PartTiming.LEGACY
    }

    override suspend fun invalidateStreamTiming(streamId: String, reason: TimingUntrustedReason, recordedElapsedMs: Long) {
        db.withTransaction {
            // The first invalidation wins: later calls keep the original reason and time rather
            // than overwriting them.
            if (dao.streamTimingInvalid(streamId) == null) {
                dao.insertStreamTimingInvalid(MediaStreamTimingInvalidRow(streamId, reason.wire, recordedElapsedMs))
            }
        }
    }

    override suspend fun unacknowledgedStreamVetoes(afterStreamId: String, limit: Int): List<PendingStreamVeto> =
        db.withTransaction { unacknowledgedStreamVetoes(limit, afterStreamId) }

    override suspend fun acknowledgeStreamVeto(streamId: String, acknowledgedAtEpochMs: Long) {
        db.withTransaction {
            // Acknowledging a stream that was never invalidated throws, so an acknowledgement
            // always has an invalidation row to refer to.
            dao.streamTimingInvalid(streamId) ?: throw IllegalStateException("no invalidation to acknowledge: $streamId")
            dao.insertStreamTimingInvalidAck(MediaStreamTimingInvalidAckRow(streamId, acknowledgedAtEpochMs))
        }
    }

    override suspend fun finaliseStreamTiming(streamId: String, finalisedElapsedMs: Long) {
        db.withTransaction {
            // As with invalidation, only the first finalisation time is kept.
            if (dao.streamTimingFinal(streamId) == null) {
                dao.insertStreamTimingFinal(MediaStreamTimingFinalRow(streamId, finalisedElapsedMs))
            }
        }
    }

    suspend fun streamTimingOf(streamId: String): StreamTimingFacts? = db.withTransaction {
        val s = dao.stream(streamId) ?: return@withTransaction null
        // An unknown stored reason is read as a retraction
        val inv = dao.streamTimingInvalid(streamId)?.let {
            // A reason wire value that TimingUntrustedReason no longer recognises falls back to
            // ASSURANCE_RETRACTED instead of failing the read.
            StreamTimingInvalid(TimingUntrustedReason.fromWire(it.reason) ?: TimingUntrustedReason.ASSURANCE_RETRACTED, it.recordedElapsedMs)
        }
        // The writing flag is true only while the status is exactly WRITING; the count covers the
        // stream's assets whose stored timing reason is ASSURANCE_RETRACTED.
        StreamTimingFacts(
            streamId, s.status == "WRITING", inv,
            dao.untrustedAssetCount(streamId, TimingUntrustedReason.ASSURANCE_RETRACTED.wire),
            dao.streamTimingFinal(streamId)?.finalisedElapsedMs)
    }

    /**
     * An unknown stream gives null facts, and null never equals INVALID, so the result is false
     * for it.
     */
    suspend fun timingRetracted(streamId: String): Boolean =
        streamTimingOf(streamId)?.evidence == StreamTimingEvidence.INVALID

    suspend fun effectiveTimingOf(assetId: String): PartTiming? = db.withTransaction {
        val row = dao.assetByAssetId(assetId) ?: return@withTransaction null
        // An asset row whose stream row is missing is treated as a broken index and throws instead
        // of returning null.
        val stream = streamTimingOf(row.streamId) ?: throw IllegalStateException("asset without its stream: $assetId")
        PartTiming.effective(storedTiming(assetId) ?: PartTiming.LEGACY, stream.evidence)
    }

    suspend fun videoTimingDecisionOf(streamId: String): TimingDecision? = db.withTransaction {
        val facts = streamTimingOf(streamId) ?: return@withTransaction null
        TimingDecision.of(storedVideoTiming(streamId).values.map { PartTiming.effective(it, facts.evidence) })
    }

    override suspend fun streamTimingDispositionOf(streamId: String): StreamTimingDisposition? = db.withTransaction {
        val s = dao.stream(streamId) ?: return@withTransaction null
        // This cannot be null because the stream row was just read inside the same transaction.
        val facts = checkNotNull(streamTimingOf(streamId))
        // A stream still writing has no disposition yet, so it gets the same null as an unknown
        // stream.
        if (facts.writing) return@withTransaction null
        StreamTimingDisposition.of(facts, s.cameraId, s.executionId, s.bootId, storedVideoTiming(streamId))
    }

    /** Stored timing of every video part, keyed by part sequence, read in pages of 256. */
    private suspend fun storedVideoTiming(streamId: String): Map<Long, PartTiming> {
        val stored = LinkedHashMap<Long, PartTiming>()
        // Parts are numbered from 1, so a cursor of 0 starts the first page at the beginning of
        // the track.
        var after = 0L
        while (true) {
            // track 1 is the video track
            val page = dao.parts(streamId, 1, after, 256)
            for (row in page) {
                val seq = row.partSequence ?: throw IllegalStateException(
                    "a part row without a sequence: ${row.assetId}")
                stored[seq] = storedTiming(row.assetId) ?: PartTiming.LEGACY
            }
            // The last sequence of each page becomes the cursor for the next read; the loop stops
            // only when a page comes back empty, so a track with 300 parts is read as 256, then
            // 44, then an empty page.
            after = page.lastOrNull()?.partSequence ?: break
        }
        return stored
    }

    internal suspend fun validateDescriptor(a: SealedAsset) {
        val track = dao.track(a.streamId, a.trackId) ?: throw IllegalStateException(
            "asset requires a frozen track: ${a.assetId}")
        val trackKind = TrackKind.valueOf(track.kind)
        val part = a.partSequence
        // Together with the next check this requires an INIT to have no part sequence and a PART
        // to have one of at least 1.
        if (a.kind != AssetKind.PART && part != null) throw IllegalArgumentException("init has no part sequence")
        if (a.kind != AssetKind.INIT && (part == null || part < 1L)) throw IllegalArgumentException("part sequences are 1-based")
        if (a.assetId != assetIdFor(a.streamId, a.trackId, part))
            throw IllegalArgumentException("noncanonical asset id: ${a.assetId}")
        if (a.relativePath != relativePathFor(a.streamId, a.kind, trackKind, part))
            throw IllegalArgumentException("noncanonical asset path: ${a.relativePath}")
        // The hash must be exactly 64 lowercase hex characters, so an uppercase digest is
        // rejected, and an empty file with size 0 is rejected as well.
        if (!(a.sizeBytes > 0L && SHA256_HEX.matches(a.sha256Hex)))
            throw IllegalArgumentException("invalid source identity: ${a.assetId}")
        if (a.sealedElapsedMs < 0L) throw IllegalArgumentException("invalid seal clock")
        val segment = a.segmentSequence
        val dependencyStart = a.dependencyStartPart
        val decodeStart = a.decodeStartTicks
        val duration = a.durationTicks
        val firstSample = a.firstSampleElapsedUs
        val lastSample = a.lastSampleElapsedUs
        if (part == null) {
            // An init carries no part timing at all
            if (!(track.initAssetId == a.assetId && segment == null && !a.independent && dependencyStart == null &&
                    decodeStart == null && duration == null && firstSample == null && lastSample == null))
                throw IllegalArgumentException("invalid init descriptor: ${a.assetId}")
            return
        }
        val init = dao.assetByAssetId(track.initAssetId) ?: throw IllegalStateException(
            "part requires its staged init: ${a.assetId}")
        // A part may bind only to its own track's init, and only while that init is STAGED, SEALED
        // or VERIFIED.
        if (!(init.streamId == a.streamId && init.trackId == a.trackId && init.kind == "INIT" &&
                init.state in INIT_BINDABLE_STATES))
            throw IllegalStateException("part init binding unavailable: ${a.assetId}")
        // The dependency start must lie between 1 and the part itself, and an independent part
        // must start its own dependency chain: for part 5, an independent part needs
        // dependencyStartPart 5, while a dependent one may use any value from 1 to 5.
        val valid = segment != null && segment >= 1L && dependencyStart != null &&
            dependencyStart in 1L..part && (!a.independent || dependencyStart == part) &&
            decodeStart != null && decodeStart >= 0L && duration != null && duration > 0L &&
            firstSample != null && firstSample >= 0L && lastSample != null && lastSample >= firstSample
        if (!valid) throw IllegalArgumentException("invalid part descriptor: ${a.assetId}")
    }

    /**
     * The leading 0L is the row id handed to the insert; the caller's captureOrdinal is not
     * written.
     */
    internal fun rowFromAsset(a: SealedAsset) = MediaAssetRow(
        0L, a.assetId, a.streamId, a.trackId, a.kind.name,
        a.segmentSequence, a.partSequence, a.independent, a.dependencyStartPart,
        a.decodeStartTicks, a.durationTicks, a.firstSampleElapsedUs, a.lastSampleElapsedUs,
        a.relativePath, a.sizeBytes, a.sha256Hex, a.state.name, a.sealedElapsedMs)

    suspend fun pendingOriginalUploads(afterOrdinal: Long = 0L, limit: Int = 64): List<PendingOriginalUploadRow> {
        // The bounds are checked before any transaction opens, so an afterOrdinal of -1 or a limit
        // of 0 or 300 throws without touching the database.
        require(afterOrdinal >= 0 && limit in 1..256) { "pending original page requires a nonnegative cursor and limit 1..256" }
        return db.withTransaction { dao.pendingOriginalUploads(afterOrdinal, limit) }
    }

    override suspend fun endStream(id: String, st: StreamStatus, endMs: Long?, reason: String?) {
        db.withTransaction { dao.endStream(id, st.name, endMs, reason) }
    }

    /**
     * Enrolls a whole stream with its tracks and assets in one transaction. Returns false when the
     * guard refuses, the stream is already indexed, or [preempted] reports preemption; a preempted
     * enrollment is rolled back entirely.
     */
    suspend fun enrollWhole(
        stream: StreamDescriptor, tracks: List<TrackDescriptor>, assets: List<SealedAsset>,
        endMs: Long, preempted: () -> Boolean = { false }, guard: suspend () -> Boolean = { true },
    ): Boolean {
        // A negative end time is rejected before the transaction starts, so nothing is written for
        // it.
        if (endMs < 0L) throw IllegalArgumentException("invalid import end $endMs")
        return try {
            db.withTransaction {
                // The guard is checked first inside the transaction, so a refusal writes nothing.
                if (!guard()) return@withTransaction false
                // An already indexed stream is left as it is and reported as false, not compared
                // the way openStream would compare it.
                if (dao.stream(stream.streamId) != null) return@withTransaction false
                openStream(stream)
                tracks.forEach { putTrack(it) }
                assets.forEach {
                    // Preemption is checked before each asset and once more before the stream is
                    // ended; throwing here makes the transaction roll back the stream, tracks and
                    // assets written so far.
                    if (preempted()) throw EnrollmentPreempted()
                    stage(it)
                    seal(it)
                }
                if (preempted()) throw EnrollmentPreempted()
                // The stream is ended with the status the descriptor carries and no end reason.
                endStream(stream.streamId, stream.status, endMs, null)
                true
            }
        } catch (e: EnrollmentPreempted) {
            // Only preemption is turned into false; any validation or conflict exception
            // propagates and the whole enrollment is rolled back.
            false
        }
    }

    suspend fun indexed(streamId: String): Boolean = db.withTransaction {
        dao.stream(streamId) != null
    }

    override suspend fun unfinishedStreams(cameraId: String): List<StreamDescriptor> =
        db.withTransaction { dao.unfinishedStreams(cameraId).map { streamFromRow(it) } }

    override suspend fun assets(streamId: String, trackId: Int, afterPart: Long, limit: Int): List<SealedAsset> =
        db.withTransaction {
            // Unlike storedVideoTiming, this reads a single page of any track, with the paging
            // left to the caller.
            dao.parts(streamId, trackId, afterPart, limit).map { assetFromRow(it) }
        }

    override suspend fun get(k: CapabilityKey): CodecCapability? = db.withTransaction {
        dao.capability(k.buildFingerprint, k.appVersionCode, k.mime, k.specKey)?.let { capabilityFromRow(it) }
    }

    override suspend fun put(c: CodecCapability) {
        db.withTransaction { dao.upsertCapability(capabilityToRow(c)) }
    }

    private fun streamFromRow(row: MediaStreamRow) = StreamDescriptor(
        row.streamId, row.cameraId, row.executionId, StreamStatus.valueOf(row.status),
        row.codecMime, row.audioEnabled, row.bootId, row.startedElapsedMs,
        row.endedElapsedMs, row.payloadJson)

    /**
     * No timing is read here, so assets built from rows carry no per-asset timing, which is why
     * checkSameIdentity compares timing separately.
     */
    internal fun assetFromRow(row: MediaAssetRow) = SealedAsset(
        assetId = row.assetId, streamId = row.streamId, trackId = row.trackId, kind = AssetKind.valueOf(row.kind),
        segmentSequence = row.segmentSequence, partSequence = row.partSequence,
        independent = row.independent, dependencyStartPart = row.dependencyStartPart,
        decodeStartTicks = row.decodeStartTicks, durationTicks = row.durationTicks,
        firstSampleElapsedUs = row.firstSampleElapsedUs, lastSampleElapsedUs = row.lastSampleElapsedUs,
        relativePath = row.relativePath, sizeBytes = row.sizeBytes, sha256Hex = row.sha256Hex,
        state = AssetState.valueOf(row.state), sealedElapsedMs = row.sealedElapsedMs,
        captureOrdinal = row.captureOrdinal)

    private fun verdictToJson(v: RateVerdict) = buildJsonObject {
        put("passed", v.passed); put("averageBps", v.averageBps)
        put("peakOneSecondBps", v.peakOneSecondBps); put("idrBurstRatio", v.idrBurstRatio)
        put("reason", v.reason)
    }

    /**
     * A missing or mistyped field falls back to false, 0, 0.0 or a null reason instead of failing,
     * so a partly written verdict still loads.
     */
    private fun verdictFromJson(o: JsonObject) = RateVerdict(
        passed = (o["passed"] as? JsonPrimitive)?.booleanOrNull ?: false,
        averageBps = (o["averageBps"] as? JsonPrimitive)?.longOrNull ?: 0L,
        peakOneSecondBps = (o["peakOneSecondBps"] as? JsonPrimitive)?.longOrNull ?: 0L,
        idrBurstRatio = (o["idrBurstRatio"] as? JsonPrimitive)?.doubleOrNull ?: 0.0,
        reason = (o["reason"] as? JsonPrimitive)?.contentOrNull)

    /** Parses a JSON object; anything unparsable or not an object becomes an empty object. */
    private fun parsePayloadObject(payloadJson: String): JsonObject =
        runCatching { Json.parseToJsonElement(payloadJson) as? JsonObject }.getOrNull() ?: JsonObject(emptyMap())

    private fun capabilityToRow(c: CodecCapability): CodecCapabilityRow {
        // The caller's payload is nested under "payload" next to the verdict fields, and a payload
        // that does not parse as an object is stored as an empty object, so "not json" comes back
        // as "{}".
        val merged = buildJsonObject {
            c.vbr?.let { put("vbr", verdictToJson(it)) }
            c.cbr?.let { put("cbr", verdictToJson(it)) }
            c.runtimeBitrateChange?.let { put("runtimeBitrateChange", it) }
            put("payload", parsePayloadObject(c.payloadJson))
        }
        return CodecCapabilityRow(
            buildFingerprint = c.key.buildFingerprint, appVersionCode = c.key.appVersionCode,
            mime = c.key.mime, specKey = c.key.specKey, status = c.status.name,
            encoderName = c.encoderName, reason = c.reason, probedAtMs = c.probedAtMs,
            payloadJson = merged.toString())
    }

    private fun capabilityFromRow(row: CodecCapabilityRow): CodecCapability {
        // A corrupt stored payload parses to an empty object, which gives null verdicts, a null
        // runtimeBitrateChange and an empty payload.
        val obj = parsePayloadObject(row.payloadJson)
        return CodecCapability(
            key = CapabilityKey(row.buildFingerprint, row.appVersionCode, row.mime, row.specKey),
            status = CapabilityStatus.valueOf(row.status), encoderName = row.encoderName,
            reason = row.reason, probedAtMs = row.probedAtMs,
            vbr = (obj["vbr"] as? JsonObject)?.let(::verdictFromJson),
            cbr = (obj["cbr"] as? JsonObject)?.let(::verdictFromJson),
            runtimeBitrateChange = (obj["runtimeBitrateChange"] as? JsonPrimitive)?.booleanOrNull,
            payloadJson = (obj["payload"] as? JsonObject ?: JsonObject(emptyMap())).toString())
    }

    private companion object {
        /**
         * Intent state that marks a STAGED asset still waiting for its source.
         */
        const val INTENT_WAITING_SOURCE = "WAITING_SOURCE"
        val SHA256_HEX = Regex("[a-f0-9]{64}")
        /**
         * Init states that parts may bind to during validation.
         */
        val INIT_BINDABLE_STATES = setOf("STAGED", "SEALED", "VERIFIED")
    }

    /**
     * Thrown only inside enrollWhole to abort and roll back its transaction, and caught there to
     * return false.
     */
    internal class EnrollmentPreempted : Exception()
}
