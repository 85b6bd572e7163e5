package video.pose.app.album.nearby

import java.io.File
import kotlinx.coroutines.yield
import video.pose.app.interval.PoseV2Database
import video.pose.app.media.MediaAssetRow
import video.pose.app.media.RoomMediaIndex
import video.pose.core.media.CameraMediaFacts
import video.pose.core.media.IndexedStream
import video.pose.core.media.IndexedTrack
import video.pose.core.media.PartTiming
import video.pose.core.media.ReplayTiming
import video.pose.core.media.SealedAsset
import video.pose.core.media.TimingDecision
import video.pose.core.media.TimingProvenance
import video.pose.core.media.TimingUntrustedReason
import video.pose.core.media.TrackKind

/**
 * Camera media facts read from the Room media index. Only assets whose
 * files exist under [root] are served.
 */
class RoomCameraMediaFacts internal constructor(
    private val db: PoseV2Database,
    private val root: File,
    /**
     * Called between timing pages of a scan. Yields by default, so a long
     * scan stays cancellable and lets other work run.
     */
    private val betweenPages: suspend () -> Unit = { yield() }
) : CameraMediaFacts {

    // A dependency, never an owner: nothing here closes the database.
    private val index = RoomMediaIndex(db)

    // Access-ordered cache of scan verdicts, bounded to KEPT_STREAMS streams.
    private val scanned = object : LinkedHashMap<String, Scanned>(16, 0.75f, true) {
        // Runs after each insert. A 17th stream evicts the least recently read one.
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<String, Scanned>?
        ): Boolean = size > KEPT_STREAMS
    }

    private val dao get() = db.mediaIndexDao()

    // Files are checked on every call, so rows whose file is gone are dropped and a result can be
    // shorter than asked.
    private fun here(rows: List<MediaAssetRow>): List<SealedAsset> = rows
        .filter { File(root, it.relativePath).isFile }
        .map { index.assetFromRow(it) }

    /**
     * Reads the timing of every picture part of the stream, page by page,
     * and folds it into one verdict.
     */
    private suspend fun scan(
        streamId: String
    ): ReplayTiming {
        val screen = streamId.startsWith("screen_")
        // Whether any part so far gave evidence for the verdict.
        var sampled = false
        var after = 0L
        while (true) {
            // Part kind 1: picture parts.
            val page = dao.partTimings(streamId, 1, after, TIMING_PAGE)
            val evidence = page.map {
                PartTiming.fromStored(it.provenance, it.policyVersion, it.errorBoundUs, it.reason)
            }
            // A screen recording whose parts all declare a non-realtime
            // source is served as a screen recording.
            val screenOnly = screen && evidence.all {
                it.provenance == TimingProvenance.UNTRUSTED &&
                    it.policyVersion == 0 &&
                    it.reason == TimingUntrustedReason.SOURCE_NOT_REALTIME
            }
            if (screenOnly) {
                sampled = sampled || evidence.isNotEmpty()
                if (page.size < TIMING_PAGE) return if (sampled) ReplayTiming.SCREEN else ReplayTiming.PENDING
                after = page.last().partSequence; betweenPages(); continue
            }
            // Any other timing on a screen stream is untrusted.
            if (screen) return ReplayTiming.UNTRUSTED
            val decision = TimingDecision.of(evidence)
            // Refused on any page ends the scan. Trusted on any page makes the final verdict
            // ASSURED. Pending pages change neither.
            when (decision) {
                is TimingDecision.Refused -> return ReplayTiming.UNTRUSTED
                is TimingDecision.Trusted -> sampled = true
                TimingDecision.Pending -> Unit
            }
            // A short page is the last one. A stream of exactly 256 parts takes one more query,
            // which returns an empty page.
            if (page.size < TIMING_PAGE) return if (sampled) ReplayTiming.ASSURED else ReplayTiming.PENDING
            // The next page starts after the last part sequence read.
            after = page.last().partSequence
            betweenPages()
        }
    }

    /**
     * The timing verdict: scanned once per stream and picture part count,
     * then cached. A playable verdict is re-checked against the stream's
     * invalidation and retracted assets on every call.
     */
    internal suspend fun timing(
        streamId: String,
        pictureParts: Int
    ): ReplayTiming {
        // The scan runs outside the lock, so two callers may scan the same stream at once; the
        // later store wins.
        val known = synchronized(scanned) { scanned[streamId] }
            ?.takeIf { it.pictureParts == pictureParts }
        val parts = known?.verdict ?: run {
            val fresh = scan(streamId)
            synchronized(scanned) { scanned[streamId] = Scanned(pictureParts, fresh) }
            fresh
        }
        // The veto is not cached. An invalidation or retraction recorded after the scan turns a
        // playable verdict UNTRUSTED on the next call.
        val vetoed = parts.playable && (
            dao.streamTimingInvalid(streamId) != null ||
                dao.untrustedAssetCount(streamId, TimingUntrustedReason.ASSURANCE_RETRACTED.wire) > 0
            )
        return if (vetoed) ReplayTiming.UNTRUSTED else parts
    }

    override suspend fun stream(streamId: String): IndexedStream? {
        val row = dao.stream(streamId) ?: return null
        val pictureParts = dao.partCount(streamId, 1)
        val timing = timing(streamId, pictureParts)
        val tracks = dao.tracks(streamId).map { track ->
            // Only a SEALED or VERIFIED init asset whose file exists is served.
            val asset = dao.assetByAssetId(track.initAssetId)
                ?.takeIf { it.state == "SEALED" ||
                    it.state == "VERIFIED" }
                ?.let { here(listOf(it)).firstOrNull() }
            IndexedTrack(
                trackId = track.trackId,
                kind = TrackKind.valueOf(track.kind),
                codecs = track.codecs,
                timescale = track.timescale,
                init = asset,
            )
        }
        return IndexedStream(
            executionId = row.executionId,
            bootId = row.bootId,
            audioEnabled = row.audioEnabled,
            timing = timing,
            pictureParts = pictureParts,
            tracks = tracks,
        )
    }

    override suspend fun partsReaching(
        streamId: String,
        trackId: Int,
        fromUs: Long,
        limit: Int,
    ): List<SealedAsset> = here(dao.sealedPartsReaching(streamId, trackId, fromUs, limit))

    override suspend fun parts(
        streamId: String,
        trackId: Int,
        fromSeq: Long,
        throughSeq: Long,
    ): List<SealedAsset> = here(dao.sealedParts(streamId, trackId, fromSeq, throughSeq, MAX_LEAD))

    override suspend fun lastPart(
        streamId: String,
        trackId: Int,
        before: Long,
    ): Long? = dao.lastSealedPart(streamId, trackId, before)

    private companion object {
        /** Most parts one [parts] call reads. */
        const val MAX_LEAD = 512
        /** Rows per page of the timing scan. */
        const val TIMING_PAGE = 256
        /** Streams whose scan verdicts are kept. */
        const val KEPT_STREAMS = 16
    }

    /** A cached scan verdict and the picture part count it was scanned at. */
    private class Scanned(
        val pictureParts: Int,
        val verdict: ReplayTiming,
    )
}
