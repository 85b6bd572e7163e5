/*
 * Walks a camera's recorded streams in batches, builds a canonical JSON retention proof for each
 * stream whose assets all have receipts and whose related runs have settled, asks the remote to
 * seal it, and stores the answer in the stream's retention row. check() starts at most one pass at
 * a time on the given scope. Each pass resumes after the last stream id it visited and starts over
 * from the beginning once a batch comes back empty. No more than once per ten minutes, a pass also
 * frees the files of retired streams that no run refers to and declares sealed streams of that
 * kind to the remote. The retention row carries state between passes: it starts as PENDING, then
 * takes the remote's answer, and DECLARED and CLEARED are set locally.
 */
package video.pose.app.album

import androidx.room.withTransaction
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import video.pose.app.interval.PoseV2Database
import video.pose.app.media.MediaStreamRow
import video.pose.core.interval.IntervalExecution
import video.pose.core.interval.PreviewLease
import video.pose.core.interval.PreviewLeaseState

/**
 * Builds retention proofs for a camera's recorded streams and asks the remote to seal them. On a slower
 * cadence it also clears retired viewfinder-only streams and declares sealed ones.
 */
class CameraRetention internal constructor(
    private val camera: String,
    private val db: PoseV2Database,
    private val remote: AlbumLifecycleRemote,
    private val scope: CoroutineScope,
    /** A null eviction never clears anything. */
    private val eviction: ManagedFileEviction? = null,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // Makes passes exclusive: check() sets it before launching, and the job's finally block resets
    // it.
    private val working = AtomicBoolean(false)
    // Paging cursor holding the stream id of the last candidate visited, passed to
    // retentionCandidates so the next pass continues after it.
    private var after = ""
    // Starts far in the past so the first scanDue call passes. It is halved because now() minus
    // Long.MIN_VALUE would overflow to a negative gap and fail the check.
    private var lastViewfinderScanMs = Long.MIN_VALUE / 2
    // Ignores unknown keys so stored payloads with extra fields still decode.
    private val leaseJson = Json { ignoreUnknownKeys = true }

    // Lease and interval-execution snapshot for one camera, used to test whether a stream is
    // viewfinder-only.
    private class Journal(val leases: List<PreviewLease>, val intervals: List<IntervalExecution>)

    // Reads both lists in one transaction so they agree with each other. Any failure, including a
    // payload that does not decode, gives null, and the caller then skips its work.
    private suspend fun journal(): Journal? = runCatching {
        db.withTransaction {
            val leases = db.previewLeaseDao().all(camera).map {
                leaseJson.decodeFromString(PreviewLease.serializer(), it.payloadJson)
            }
            val intervals = db.cameraJournalDao().allIntervals(camera).map {
                leaseJson.decodeFromString(IntervalExecution.serializer(), it.payloadJson)
            }
            Journal(leases, intervals)
        }
    }.getOrNull()

    // True only when the proof has an empty refs array, the stream has ENDED, the stream is
    // neither a target nor an import stream, all of its leases are CLOSED, and no interval
    // execution is unsettled or has a segment on it. A proof that does not parse or has no refs
    // array gives false.
    private fun viewfinderOnly(stream: MediaStreamRow, proof: String, journal: Journal): Boolean {
        val refs = runCatching { Json.parseToJsonElement(proof).jsonObject["refs"]?.jsonArray }.getOrNull() ?: return false
        if (refs.isNotEmpty() || stream.status != "ENDED") return false
        if (stream.streamId.startsWith("target-") || stream.streamId.startsWith("import-")) return false
        val named = journal.leases.filter { it.streamId == stream.streamId }
        // A stream with no lease at all is never treated as viewfinder-only.
        if (named.isEmpty() || !named.all { it.state == PreviewLeaseState.CLOSED }) return false
        // With no interval executions, this check is true.
        return journal.intervals.all { execution ->
            execution.status.name in SETTLED && !execution.boundaryPending &&
                execution.unreconciledExecutions.isEmpty() &&
                execution.segments.none { it.streamId == stream.streamId }
        }
    }

    /** Frees the bytes of retired viewfinder-only streams, then marks their retention rows CLEARED. */
    private suspend fun clearRetiredViewfinders() {
        val eviction = eviction ?: return
        val retired = db.mediaIndexDao().retiredWithoutRuns(camera)
        if (retired.isEmpty()) return
        // The journal is read only once there is something retired to look at. A null journal ends
        // the pass.
        val journal = journal() ?: return
        var cleared = 0
        for (stream in retired) {
            // Ends the pass after eight clears; the remaining streams wait for the next viewfinder
            // pass.
            if (cleared >= CLEAR_PER_CHECK) return
            // Re-reads the row and skips streams whose state is no longer RETIRED.
            val current = db.albumDao().retention(stream.streamId)?.takeIf { it.state == "RETIRED" } ?: continue
            if (!viewfinderOnly(stream, current.proof, journal)) continue
            val assets = db.mediaIndexDao().allAssetsForStream(stream.streamId)
            // A stream with any STAGED asset is left untouched.
            if (assets.any { it.state == "STAGED" }) continue

            val paths = assets.map { it.relativePath }.toSet()
            // evict receives the set of relative paths, a flag that is true when every asset is
            // already EVICTED, and a callback that marks the stream evicted in the index. The row
            // moves to CLEARED only when evict returns true.
            val swept = eviction.evict(paths, assets.all { it.state == "EVICTED" }) {
                db.mediaIndexDao().evictStream(stream.streamId)
            }
            if (!swept) continue
            db.albumDao().putRetention(current.copy(state = "CLEARED", checkedAtMs = now()))
            cleared++
        }
    }

    /** Declares sealed viewfinder-only streams to the remote, at most [CLEAR_PER_CHECK] per pass. */
    private suspend fun declareViewfinders() {
        var declared = 0
        for (stream in db.mediaIndexDao().sealedWithoutRuns(camera)) {
            if (declared >= CLEAR_PER_CHECK) return
            val current = db.albumDao().retention(stream.streamId)?.takeIf { it.state == "SEALED" } ?: continue
            // Read for each stream after the state check, so each declaration sees current leases
            // and runs. A failed read ends the pass.
            val journal = journal() ?: return
            if (!viewfinderOnly(stream, current.proof, journal)) continue
            // The row only changes once the remote accepts the declaration.
            if (!remote.declarePreviewCapture(stream.streamId)) continue
            // checkedAtMs is kept as it was; only the state changes.
            db.albumDao().putRetention(current.copy(state = "DECLARED"))
            declared++
        }
    }

    /** Allows the viewfinder passes at most once per [VIEWFINDER_SCAN_MS]. */
    private fun scanDue(): Boolean {
        val at = now()
        // Example: with the last scan at 0, a time of 599_999 is too soon, while 600_000 passes
        // and becomes the new mark.
        if (at - lastViewfinderScanMs < VIEWFINDER_SCAN_MS) return false
        lastViewfinderScanMs = at
        return true
    }

    fun check(): Job? {
        // Returns null while a pass is running, so no second job starts.
        if (!working.compareAndSet(false, true)) return null
        return scope.launch {
            try {
                // The scan timestamp is taken up front, so a pass that later fails still waits ten
                // minutes before scanning viewfinders again.
                val viewfinderScan = scanDue()
                if (viewfinderScan) clearRetiredViewfinders()
                val candidates = db.mediaIndexDao().retentionCandidates(camera, after)
                if (candidates.isEmpty()) {
                    // Restarts the cursor so the next check sweeps from the first stream.
                    after = ""
                    if (viewfinderScan) declareViewfinders()
                    return@launch
                }
                // One journal read serves the whole batch.
                val intervals = db.cameraJournalDao().allIntervals(camera).map {
                    leaseJson.decodeFromString(IntervalExecution.serializer(), it.payloadJson)
                }
                for (stream in candidates) {
                    // The cursor moves before any skip or remote call, so a stream that throws is
                    // passed over until the next sweep.
                    after = stream.streamId
                    // Target and import streams are not handled here.
                    if (stream.streamId.startsWith("target-") || stream.streamId.startsWith("import-")) continue
                    val stored = db.albumDao().retention(stream.streamId)
                    // RETIRED and CLEARED are final; other states are retried daily, PENDING on every check.
                    val due = stored?.state != "RETIRED" && stored?.state != "CLEARED" &&
                        ((stored?.checkedAtMs ?: 0L) <= now() - 86_400_000 || stored?.state == "PENDING")
                    if (!due) continue
                    val current = if (stored == null) {
                        // No stored proof yet: build one.
                        val total = db.mediaIndexDao().assetCountForStream(stream.streamId)
                        if (total == 0) {
                            // Nothing to retain without assets.
                            continue
                        }
                        // Wait until every asset of the stream has a receipt.
                        if (db.mediaIndexDao().unreceiptedAssetCountForStream(stream.streamId) > 0) continue
                        val refs = mutableListOf<JsonElement>()
                        var unsettled = false
                        // Only executions that wait on this stream's executionId or have a segment
                        // on the stream are considered.
                        for (execution in intervals) {
                            val waiting = stream.executionId in execution.unreconciledExecutions
                            if (!waiting && execution.segments.none { it.streamId == stream.streamId }) continue
                            // Only settled runs whose segments of this stream are all closed become refs;
                            // any other related run leaves the stream unsettled.
                            if (!waiting && !execution.boundaryPending && execution.status.name in SETTLED &&
                                execution.unreconciledExecutions.isEmpty() &&
                                execution.segments.none { it.streamId == stream.streamId && it.streamEnd == null }
                            ) {
                                refs += buildJsonObject {
                                    put("rider", execution.plan.riderDeviceId)
                                    put("sessionId", execution.key.sessionId)
                                    put("runId", execution.key.runId)
                                }
                                continue
                            }
                            unsettled = true
                            break
                        }
                        // An unsettled stream, or one with more than 1024 refs, writes no row and
                        // is reconsidered on a later sweep.
                        if (unsettled || refs.size > 1024) continue
                        // Example: 20_000 assets are listed by id, while 20_001 are covered by
                        // count and digest.
                        val rows = if (total <= LIST_SEAL_MAX) {
                            db.mediaIndexDao().allAssetsForStream(stream.streamId).map { it.assetId }
                        } else null
                        // If the digest does not cover exactly total ids, the stream is skipped
                        // without writing a row.
                        val digest = if (rows == null) assetsDigest(stream.streamId, total) ?: continue else null
                        // Keys are written in a fixed order, so the same inputs always give the
                        // same proof string.
                        val canonical = buildJsonObject {
                            put("v", "recording-retention-v1")
                            put("streamId", stream.streamId)
                            if (rows != null) put("assets", JsonArray(rows.map { JsonPrimitive(it) }))
                            else { put("assetCount", total); put("assetsSha256", digest) }
                            put("refs", JsonArray(refs))
                        }.toString()
                        // Saved as PENDING before sealing, so if sealing fails, the stored row is
                        // retried on every check.
                        MediaRetentionRow(stream.streamId, canonical, "PENDING", null, 0L).also { db.albumDao().putRetention(it) }
                    } else stored
                    // Record the attempt before asking the remote.
                    db.albumDao().putRetention(current.copy(checkedAtMs = now()))
                    // The answer pairs a state with a confirmation time. A null answer leaves only
                    // the updated checkedAtMs.
                    val answer = remote.seal(current.proof) ?: continue
                    // A SEALED answer does not overwrite an earlier DECLARED.
                    val newState = when {
                        current.state == "DECLARED" && answer.first == "SEALED" -> "DECLARED"
                        else -> answer.first
                    }
                    db.albumDao().putRetention(current.copy(state = newState, confirmedAtMs = answer.second, checkedAtMs = now()))
                }
                // Declarations run after the batch, using rows the batch may have just sealed.
                if (viewfinderScan) declareViewfinders()
            } catch (cancelled: CancellationException) {
                // Rethrown so that cancelling the job is not swallowed by the general catch below.
                throw cancelled
            } catch (e: Exception) {
                // A failed pass is dropped; the next check starts again.
            } finally {
                // Always cleared, so a failed or cancelled pass does not block later checks.
                working.set(false)
            }
        }
    }

    // Hashes the stream's asset ids in cursor order, DIGEST_PAGE at a time, with a newline byte
    // between ids. The loop stops at a short page, so 4000 ids read pages of 2000, 2000 and then
    // 0.
    private suspend fun assetsDigest(streamId: String, total: Int): String? {
        val md = MessageDigest.getInstance("SHA-256")
        var cursor = ""; var counted = 0
        while (true) {
            val page = db.mediaIndexDao().assetIdsForStream(streamId, cursor, DIGEST_PAGE)
            for (id in page) { if (counted > 0) md.update(10.toByte()); md.update(id.toByteArray()); counted++ }
            if (page.size < DIGEST_PAGE) break
            cursor = page.last()
        }
        // The digest is only returned if it covered every asset of the stream.
        return if (counted == total) md.digest().joinToString("") { "%02x".format(it) } else null
    }

    private companion object {
        /**
         * Page size for digest reads.
         */
        const val DIGEST_PAGE = 2000
        /** Above this the proof carries a digest instead of the ids. */
        const val LIST_SEAL_MAX = 20_000
        /** Most streams cleared or declared per pass. */
        const val CLEAR_PER_CHECK = 8
        /** Minimum gap between viewfinder passes. */
        const val VIEWFINDER_SCAN_MS = 10 * 60_000L
        const val DECLARED = "DECLARED"
        const val LOCALLY_CLEARED = "CLEARED"
        /**
         * Execution status names that count as settled, matched against the enum name.
         */
        val SETTLED = setOf("CANCELLED", "ENDED", "EXPIRED", "INTERRUPTED", "FAILED")
    }
}
