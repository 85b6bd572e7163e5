/*
 * Serves a rider's own plans as album pages, with each plan's status per target camera, from a
 * Room table. index copies new plan rows, in batches, into a sortable index that holds a running
 * ordinal and a negated creation time. The page and lookup methods read that index, then decode
 * the plan and derive each camera's answer from stored interval executions or begin-command
 * results. revision turns the newest plan number and a count of writes to the watched tables into
 * one value. index and revision share one mutex.
 */
package video.pose.app.album

import androidx.room.InvalidationTracker
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.app.interval.PoseV2Database
import video.pose.app.interval.RoomStateObjectStore
import video.pose.core.album.AlbumLocalPlanPort
import video.pose.core.album.AlbumRunCursor
import video.pose.core.album.AlbumRunQuery
import video.pose.core.album.LocalPlanStatus
import video.pose.core.album.LocalRiderPlan
import video.pose.core.interval.CommandDisposition
import video.pose.core.interval.CommandRecord
import video.pose.core.interval.IntervalCommandWire
import video.pose.core.interval.IntervalExecution
import video.pose.core.interval.IntervalStatus
import video.pose.core.interval.RiderPlanRecord
import video.pose.core.interval.TimeAnchor
import video.pose.core.interval.V2Json
import video.pose.core.interval.V2StateIds
import video.pose.core.interval.key
import video.pose.core.replication.StateObjectKey

/**
 * Room adapter for the local rider-plan album. Plans are indexed in batches and
 * served as bounded pages from that index.
 */
class RoomAlbumLocalPlans internal constructor(
    private val db: PoseV2Database,
    private val indexBatch: Int = 100,
    private val now: () -> TimeAnchor,
) : AlbumLocalPlanPort {
    /**
     * Read again on every use, so each call asks the database for its album DAO.
     */
    private val Dao get() = db.albumDao()
    /**
     * Serializes revision and index, so two callers never number the same batch from one index
     * head.
     */
    private val gate = Mutex()
    /**
     * Set once, under the gate, after the observer is registered.
     */
    private var observing = false
    /**
     * Counts invalidation callbacks for the watched tables; it only grows and is read by revision.
     */
    private val writes = AtomicLong()
    private val observer = object : InvalidationTracker.Observer(TABLES) {
        override fun onInvalidated(tables: Set<String>) { writes.incrementAndGet() }
    }

    // Changes when a newer plan appears or a watched table is written.
    override suspend fun revision(self: String): Long = gate.withLock {
        if (!observing) {
            withContext(Dispatchers.IO) { db.invalidationTracker.addObserver(observer) }
            observing = true
        }
        // Has the tracker check for writes and waits for it, so that ones made since the last call
        // reach the observer and bump the count before it is read.
        withContext(Dispatchers.IO) { db.invalidationTracker.refreshVersionsSync() }
        // Example: a newest plan of 5 with 2 counted writes gives 5 * 1_000_003 + 2 = 5_000_017.
        val newest = Dao.newestPlan(self) ?: 0L
        newest * 1_000_003L + writes.get()
    }

    /**
     * Loops until the index head reaches the newest plan's localOrder. With no plans, or a head
     * already at or past the newest, it returns without writing.
     */
    suspend fun index(self: String): Unit = gate.withLock {
        while (true) {
            val head = Dao.planIndexHead(self)
            val newest = Dao.newestPlan(self) ?: return
            if (head != null && head.localOrder >= newest) return
            // Reads at most indexBatch plan rows past the head's localOrder, or from 0 when
            // nothing is indexed yet.
            val page = Dao.plansSince(self, head?.localOrder ?: 0L, indexBatch)
            if (page.isEmpty()) return
            // Ordinals carry on from the head: with a head ordinal of 7, the rows in this page get
            // 8, 9 and so on.
            var ordinal = head?.ordinal ?: 0L
            Dao.putPlanIndex(page.map { row ->
                val wall = decoded {
                    V2Json.strict.decodeFromString(RiderPlanRecord.serializer(), row.payloadJson)
                }?.plan?.created?.wallEpochMs
                val cursor = AlbumRunCursor.of(wall, true, row.sessionId, row.runId)
                AlbumPlanIndexRow(self, row.sessionId, row.runId, row.localOrder, ++ordinal,
                    undated = !cursor.dated, negWall = -cursor.wallEpochMs, settled = false)
            })
            // A short page means the table is drained; a full page may have more behind it.
            if (page.size < indexBatch) return
            // Lets other coroutines run and lets cancellation land between batches.
            yield()
        }
    }

    override suspend fun plans(
        self: String, after: AlbumRunCursor?, limit: Int, query: AlbumRunQuery,
    ): List<LocalRiderPlan> {
        // CameraUnknown never matches a plan, so no index work is done.
        if (query is AlbumRunQuery.CameraUnknown) return emptyList()
        index(self)
        // If the clock throws, clock is null and every plan is treated as over.
        val clock = runCatching { now() }.getOrNull()
        val out = ArrayList<LocalRiderPlan>(limit)
        // Keyset start. With no cursor the key is (false, Long.MIN_VALUE, "", ""), so the query
        // starts from the first dated row.
        var undated = after?.let { !it.dated } ?: false
        var wall = after?.let { -it.wallEpochMs } ?: Long.MIN_VALUE
        var session = after?.sessionId ?: ""
        var run = after?.runId ?: ""
        val camera = (query as? AlbumRunQuery.Camera)?.cameraId
        // Rows can be dropped because the plan is missing or undecodable, or because query.takes
        // rejects it. The loop therefore keeps fetching pages of limit rows until enough plans are
        // kept. A limit of 0 returns an empty list at once.
        while (out.size < limit) {
            val rows = Dao.planIndexAfter(self, undated, wall, session, run, query == AlbumRunQuery.Unresolved, camera, limit)
            for (row in rows) {
                if (out.size == limit) break
                val plan = entry(self, row)?.let { this.plan(self, it, clock) } ?: continue
                if (query.takes(plan)) out += plan
            }
            // Fewer rows than asked means the index has no more rows for this key.
            if (rows.size < limit || out.size == limit) return out
            // The next query resumes strictly after the last row read, even when that row was
            // skipped.
            rows.last().let {
                undated = it.undated; wall = it.negWall; session = it.sessionId; run = it.runId
            }
        }
        return out
    }

    override suspend fun plan(self: String, sessionId: String, runId: String): LocalRiderPlan? {
        index(self)
        return Dao.planIndex(self, sessionId, runId)?.let {
            entry(self, it)?.let { found -> plan(self, found, runCatching { now() }.getOrNull()) }
        }
    }

    suspend fun ordinal(self: String, sessionId: String, runId: String): Long? {
        index(self); return Dao.planIndex(self, sessionId, runId)?.ordinal
    }

    /**
     * Does not run index, so a plan that has not been indexed yet gives null. Undated rows also
     * give null.
     */
    suspend fun createdWallEpochMs(self: String, sessionId: String, runId: String): Long? =
        Dao.planIndex(self, sessionId, runId)?.takeUnless { it.undated }?.let { -it.negWall }

    /**
     * Uses the same "over" rule as the private plan mapper, but returns only the flag.
     */
    suspend fun over(self: String, sessionId: String, runId: String): Boolean? =
        Dao.planIndex(self, sessionId, runId)?.let {
            entry(self, it)?.let { e ->
                val clock = runCatching { now() }.getOrNull()
                // Elapsed times can only be compared within one boot, so a missing clock or
                // another boot counts as over. Example: elapsed 10_000, uncertainty 500 and
                // planned end 9_400 give 9_500 >= 9_400, which is over.
                e.ended || clock == null || clock.bootId != e.bootId ||
                    clock.elapsedMs - clock.uncertaintyMs >= e.plannedEndElapsedMs
            }
        }

    /**
     * The keys are the plan's targetCameraIds.
     */
    suspend fun targets(self: String, sessionId: String, runId: String): Set<String>? =
        Dao.planIndex(self, sessionId, runId)?.let { entry(self, it)?.cameras?.keys }

    private fun plan(self: String, entry: Entry, clock: TimeAnchor?): LocalRiderPlan {
        val over = entry.ended || clock == null || clock.bootId != entry.bootId ||
            clock.elapsedMs - clock.uncertaintyMs >= entry.plannedEndElapsedMs
        // ACCEPTED and NONE depend on whether the plan is over; every other answer maps to a fixed
        // status.
        val cameras = entry.cameras.mapValues { (_, answer) ->
            when (answer) {
                Answer.CAPTURED -> LocalPlanStatus.CAPTURED
                Answer.FRAME_REPORTED -> LocalPlanStatus.RECORDING_LAST_SEEN
                Answer.NOTHING_WITH_FRAME, Answer.NOTHING, Answer.EMPTY_PROVEN, Answer.REFUSED_BEGIN ->
                    LocalPlanStatus.REFUSED
                Answer.ACCEPTED -> if (over) LocalPlanStatus.OUTCOME_UNCONFIRMED else LocalPlanStatus.ACCEPTED
                Answer.UNSETTLED -> LocalPlanStatus.OUTCOME_UNCONFIRMED
                Answer.NONE -> if (over) LocalPlanStatus.OUTCOME_UNCONFIRMED else LocalPlanStatus.WAITING
            }
        }
        return LocalRiderPlan(
            riderDeviceId = self, sessionId = entry.sessionId, runId = entry.runId,
            createdWallEpochMs = entry.createdWallEpochMs, cameras = cameras,
            confirmedNoVideoCameras = entry.cameras.filterValues { it == Answer.EMPTY_PROVEN }.keys,
            videoObservedCameras = entry.cameras.filterValues {
                it == Answer.CAPTURED || it == Answer.FRAME_REPORTED || it == Answer.NOTHING_WITH_FRAME
            }.keys,
        )
    }

    /**
     * Returns null when the plan row is gone, fails to decode, or names another rider, session or
     * run than the row it came from.
     */
    private suspend fun entry(self: String, index: AlbumPlanIndexRow): Entry? {
        val row = Dao.planRow(self, index.sessionId, index.runId) ?: return null
        val record = decoded { V2Json.strict.decodeFromString(RiderPlanRecord.serializer(), row.payloadJson) }
            ?.takeIf { it.plan.riderDeviceId == self && it.plan.key.sessionId == row.sessionId && it.plan.key.runId == row.runId }
            ?: return null
        val result = Entry(row.sessionId, row.runId, record.plan.created.wallEpochMs,
            record.plan.created.bootId, record.plan.plannedEnd.elapsedMs, record.plan.earlyEnd != null,
            record.plan.targetCameraIds.associateWith { answer(record, it) })
        // Flags the index row the first time every camera is settled, so this write happens at
        // most once per row.
        if (result.settled && !index.settled) Dao.settlePlan(self, index.sessionId, index.runId)
        return result
    }

    /**
     * The camera's interval execution wins when it is present, matches this camera and plan key,
     * has the same frozen plan content and an accepted revision in 1..plan revision. Otherwise the
     * answer comes from the durable result of the begin command.
     */
    private suspend fun answer(record: RiderPlanRecord, cameraId: String): Answer {
        val store = RoomStateObjectStore(db, record.plan.riderDeviceId)
        decoded {
            store.authority(StateObjectKey(cameraId, "interval_execution",
                V2StateIds.run(record.plan.key)))?.let {
                V2Json.strict.decodeFromString(IntervalExecution.serializer(), it.content).takeIf { execution ->
                    execution.cameraId == cameraId && execution.key == record.plan.key &&
                        execution.plan.sameFrozenContent(record.plan) &&
                        execution.acceptedPlanRevision in 1..record.plan.revision
                }
            }
        }?.let { execution ->
            return when (execution.status) {
                IntervalStatus.ACCEPTED -> when {
                    execution.firstValidFrameMs != null || execution.segments.isNotEmpty() ->
                        Answer.FRAME_REPORTED
                    else -> Answer.ACCEPTED
                }
                IntervalStatus.PENDING_TIME -> Answer.NONE
                else -> when {
                    // Recorded segments come first, so they give CAPTURED even while
                    // reconciliation flags are still set.
                    execution.segments.isNotEmpty() -> Answer.CAPTURED
                    execution.unreconciledExecutions.isNotEmpty() ||
                        execution.coverageOverflow || execution.boundaryPending ||
                        execution.timeMappingPending -> Answer.UNSETTLED
                    execution.firstValidFrameMs != null -> Answer.NOTHING_WITH_FRAME
                    execution.status in setOf(IntervalStatus.CANCELLED, IntervalStatus.ENDED,
                        IntervalStatus.EXPIRED) -> Answer.EMPTY_PROVEN
                    else -> Answer.NOTHING
                }
            }
        }
        // getValue throws if the plan has no begin command or proof for this camera, and this call
        // is outside decoded.
        val command = record.beginCommands.getValue(cameraId)
        val proof = record.beginProofs.getValue(cameraId)
        val result = decoded {
            store.authority(V2StateIds.commandResultKey(cameraId, command.key))
                ?.takeIf { it.version > 0L }?.let { row ->
                V2Json.strict.decodeFromString(CommandRecord.serializer(), row.content).takeIf {
                    // The stored result counts only when its command and issuer proof match this
                    // plan's begin proof.
                    it.command == IntervalCommandWire.decode(proof.canonicalCommand) &&
                        it.issuerProof == proof
                }?.result
            }
        }
        return when {
            result == null || !result.durable -> Answer.NONE
            result.disposition == CommandDisposition.ACCEPTED -> Answer.ACCEPTED
            result.disposition == CommandDisposition.REFUSED -> Answer.REFUSED_BEGIN
            else -> Answer.NONE
        }
    }

    private class Entry(val sessionId: String, val runId: String, val createdWallEpochMs: Long,
        val bootId: String, val plannedEndElapsedMs: Long, val ended: Boolean,
        val cameras: Map<String, Answer>) {
        /**
         * A plan with no target cameras counts as settled, because all holds for an empty
         * collection.
         */
        val settled get() = cameras.values.all { it in setOf(Answer.CAPTURED, Answer.NOTHING,
            Answer.NOTHING_WITH_FRAME, Answer.EMPTY_PROVEN) }
    }
    private enum class Answer { NONE, ACCEPTED, FRAME_REPORTED, UNSETTLED, CAPTURED, NOTHING,
        NOTHING_WITH_FRAME, EMPTY_PROVEN, REFUSED_BEGIN }

    /**
     * Turns any failure into null but rethrows cancellation, so a cancelled coroutine still stops.
     */
    private inline fun <T> decoded(read: () -> T): T? = try { read() } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) { null }

    private companion object {
        /**
         * Writes to these tables, plans and remote state objects, bump the count that revision
         * reads.
         */
        val TABLES = arrayOf("rider_plans_v2", "remote_state_objects_v2")
    }
}
