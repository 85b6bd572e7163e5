package video.pose.app.album

import androidx.room.withTransaction
import kotlinx.coroutines.yield
import video.pose.app.interval.PoseV2Database
import video.pose.core.album.AlbumCheckScope
import video.pose.core.album.AlbumHidden
import video.pose.core.album.AlbumItemKey
import video.pose.core.album.AlbumRunCursor
import video.pose.core.album.AlbumRunId
import video.pose.core.album.AlbumRunQuery
import video.pose.core.album.CameraAccessFence
import video.pose.core.album.ManifestCheck
import video.pose.core.album.RiderAlbumStore
import video.pose.core.album.RiderContributionKey
import video.pose.core.album.RunOrigin
import video.pose.core.album.ServerRunObservation
import java.util.UUID

/**
 * [RiderAlbumStore] + [AlbumPreferences] over the v2 cache database.
 *
 * Run pages are read from the cache up to the applied walk. When a [recent] snapshot
 * is available it is filtered with the same query and cursor and merged into the page;
 * with [recentOnly] set, the snapshot alone is returned.
 */
class RoomRiderAlbumStore internal constructor(
    private val db: PoseV2Database,
    private val cleanupBatch: Int = 200,
    val process: String = UUID.randomUUID().toString(),
    /**
     * Called between delete batches in [sweep]. Defaults to [yield].
     */
    private val betweenBatches: suspend () -> Unit = { yield() },
    /**
     * Live snapshot of an owner's recent runs, or null. When it is non-null, [rows]
     * and [row] consult it first; [recentOnly] decides whether the cache is skipped.
     */
    internal val recent: (suspend (self: String) -> List<video.pose.core.album.ServerRunObservation>)? = null,
    private val recentOnly: () -> Boolean = { true },
) : RiderAlbumStore, AlbumPreferences {

    private val dao get() = db.albumDao()

    // The read, increment and write share one transaction, so concurrent callers get distinct
    // numbers. The first call for a new owner returns 1.
    override suspend fun allocate(self: String): Long = db.withTransaction {
        val walk = dao.walk(self) ?: AlbumWalkRow(self, 0, 0)
        dao.putWalk(walk.copy(allocated = walk.allocated + 1))
        walk.allocated + 1
    }

    // Returns 0 when no walk row exists for the owner.
    override suspend fun applied(self: String): Long = dao.walk(self)?.applied ?: 0

    override suspend fun stage(
        self: String,
        generation: Long,
        rows: List<video.pose.core.album.ServerRunObservation>,
    ) {
        for (observation in rows) {
            // KNOWN-only: true = file-import, false = recording.
            // An unknown source stays null and is not recorded.
            val fileImport: Boolean? = observation.run.fileImport
                ?: if (observation.run.origin == RunOrigin.RECORDING) false else null
            // Only a known source is written, so an unknown one leaves any stored row untouched.
            fileImport?.let {
                db.runSourceDao().put(
                    RunSourceRow(self, observation.run.sessionId, observation.run.runId, it),
                )
            }
        }
        dao.putRuns(rows.map { observation ->
            val cursor = AlbumRunCursor.of(observation.run)
            // negWall is stored negated so an ascending key lists later wall times first: 2000
            // becomes -2000, ahead of -1000. The unnamed argument stores whether the Unresolved
            // query takes the run, so runsAfter can filter on it in the query.
            AlbumRunCacheRow(
                owner = self,
                generation = generation,
                sessionId = observation.run.sessionId,
                runId = observation.run.runId,
                undated = !cursor.dated,
                negWall = -cursor.wallEpochMs,
                open = AlbumRunQuery.Unresolved.takes(observation.run),
                payloadJson = AlbumCacheJson.encode(observation),
            )
        })
    }

    override suspend fun discard(self: String, generation: Long?) {
        sweep(self, onlyGeneration = generation, olderThan = null)
    }

    /**
     * Moves the applied walk forward to [generation] and then sweeps rows of older
     * generations. Returns false when the walk is already at or past [generation].
     */
    override suspend fun promote(self: String, generation: Long): Boolean {
        // The check and the write share one transaction, so two promotions to the same generation
        // cannot both return true.
        val promoted = db.withTransaction {
            val walk = dao.walk(self) ?: AlbumWalkRow(self, 0, 0)
            if (walk.applied >= generation) return@withTransaction false
            // applied only ever moves forward, and allocated is never rewound.
            dao.putWalk(walk.copy(allocated = maxOf(walk.allocated, generation), applied = generation))
            true
        }
        // The sweep runs after the transaction commits, in batches, and only when the walk moved.
        if (promoted) sweep(self, onlyGeneration = null, olderThan = generation)
        return promoted
    }

    /** Deletes cached runs in batches of [cleanupBatch], bounded by the applied walk. */
    private suspend fun sweep(self: String, onlyGeneration: Long?, olderThan: Long?) {
        // Re-read the walk every batch so the applied bound is never a stale one.
        var walk = dao.walk(self)
        while (true) {
            val applied = walk?.applied ?: 0L
            // A batch smaller than cleanupBatch means nothing is left. A final batch of exactly
            // cleanupBatch costs one extra empty delete.
            if (dao.deleteRuns(self, applied, onlyGeneration, olderThan, cleanupBatch) < cleanupBatch) break
            betweenBatches()
            walk = dao.walk(self)
        }
    }

    override suspend fun rows(
        self: String,
        after: AlbumRunCursor?,
        limit: Int,
        query: AlbumRunQuery,
    ): List<video.pose.core.album.ServerRunObservation> {
        // Live snapshot, filtered by the same query and cursor as the cached page.
        val liveRound = recent?.invoke(self)
        val livePage = liveRound
            ?.filter { query.takes(it.run) && (after == null || AlbumRunCursor.of(it.run) > after) }
            .orEmpty()
        // A null snapshot always falls through to the cache, whatever recentOnly says.
        if (liveRound != null && recentOnly()) {
            return livePage.sortedBy { AlbumRunCursor.of(it.run) }.take(limit)
        }

        // Only rows up to the applied walk are visible.
        val applied = applied(self)
        val out = ArrayList<video.pose.core.album.ServerRunObservation>(limit)

        // Keyset cursor, resumed from `after` when given.
        var undated = after?.let { !it.dated } ?: false
        var negWall = after?.let { -it.wallEpochMs } ?: Long.MIN_VALUE
        var sessionId = after?.sessionId ?: ""
        var runId = after?.runId ?: ""

        // The cursor advances past every row read, filtered or not, so the loop ends
        // at the end of the table.
        while (out.size < limit) {
            // limit doubles as the batch size, so one batch can fill the page when no row is
            // filtered out.
            val batch = dao.runsAfter(
                owner = self,
                generation = applied,
                undated = undated,
                negWall = negWall,
                sessionId = sessionId,
                runId = runId,
                openOnly = query == AlbumRunQuery.Unresolved,
                limit = limit,
            )
            for (cached in batch) {
                val row = AlbumCacheJson.decodeRun(cached.payloadJson, cached.generation)
                // Unresolved rows were already filtered by the stored flag, so takes is not
                // checked again. Other queries are filtered here, which can drop rows and force
                // another batch.
                if (out.size < limit && (query == AlbumRunQuery.Unresolved || query.takes(row.run))) {
                    out.add(row)
                }
            }
            // A short batch is the end of the table.
            if (batch.size < limit) break
            val last = batch.last()
            undated = last.undated
            negWall = last.negWall
            sessionId = last.sessionId
            runId = last.runId
        }
        // Merge live and cached rows, live first so they win on duplicates.
        return (livePage + out)
            .distinctBy { it.run.sessionId to it.run.runId }
            .sortedBy { AlbumRunCursor.of(it.run) }
            .take(limit)
    }

    override suspend fun row(self: String, sessionId: String, runId: String): video.pose.core.album.ServerRunObservation? {
        val liveRound = recent?.invoke(self)
        val live = liveRound?.firstOrNull { it.run.sessionId == sessionId && it.run.runId == runId }
        // A live hit is returned without checking the applied walk.
        if (live != null) return live
        // Falls back to the cache unless only the live snapshot is to be read.
        if (liveRound != null && recentOnly()) return null
        val applied = applied(self)
        return dao.run(self, applied, sessionId, runId)?.let {
            AlbumCacheJson.decodeRun(it.payloadJson, it.generation)
        }
    }

    override suspend fun beginCheck(self: String, generation: Long, scope: AlbumCheckScope) {
        dao.noteCheck(
            when (scope) {
                // A run-list check has no camera or run, so those columns hold empty strings.
                AlbumCheckScope.RunList -> AlbumCheckRow(self, generation, process, "", "", "")
                is AlbumCheckScope.Manifest -> AlbumCheckRow(
                    self, generation, process, scope.cameraId,
                    scope.run.sessionId, scope.run.runId,
                )
            },
        )
    }

    override suspend fun endCheck(self: String, generation: Long) = dao.deleteCheck(self, generation)

    override suspend fun fences(self: String): List<CameraAccessFence> =
        dao.fences(self).map {
            CameraAccessFence(it.cameraId, it.deniedAt, it.deniedUnder, it.affirmedAt, it.affirmedUnder)
        }

    override suspend fun putFence(self: String, fence: CameraAccessFence) = dao.putFence(
        AlbumAccessFenceRow(
            self, fence.cameraId, fence.deniedAt, fence.deniedUnder, fence.affirmedAt, fence.affirmedUnder,
        ),
    )

    override suspend fun manifests(
        self: String,
        keys: Collection<RiderContributionKey>,
    ): Map<RiderContributionKey, ManifestCheck> {
        val out = HashMap<RiderContributionKey, ManifestCheck>()
        // Keys of another identity are dropped here without error, while putManifest rejects them.
        // Keys without a stored check are absent from the result.
        for ((run, cameraIds) in keys.filter { it.run.riderDeviceId == self }.groupBy({ it.run }, { it.cameraId })) {
            // One query per RUN, not per key: 100 runs x 2 cameras is 100 queries.
            dao.checks(self, run.sessionId, run.runId).forEach { row ->
                if (row.cameraId in cameraIds) {
                    out[RiderContributionKey(run, row.cameraId)] =
                        AlbumCacheJson.decodeCheck(row.payloadJson, row.generation, row.exchangeId)
                }
            }
        }
        return out
    }

    override suspend fun putManifest(self: String, key: RiderContributionKey, check: ManifestCheck) {
        // Throws IllegalArgumentException when the run belongs to another identity.
        require(key.run.riderDeviceId == self) { "another identity's run" }
        dao.putCheck(
            AlbumManifestCheckRow(
                owner = self,
                sessionId = key.run.sessionId,
                runId = key.run.runId,
                cameraId = key.cameraId,
                generation = check.generation,
                exchangeId = check.exchangeId,
                leavesOpen = check.leavesOpen,
                payloadJson = AlbumCacheJson.encode(check),
            ),
        )
    }

    override suspend fun hidden(self: String): AlbumHidden {
        val rider = dao.hidden(self)
            .filter { it.kind == "run" }
            .map { AlbumItemKey.Run(AlbumRunId(self, it.scopeId, it.itemId)) }
        return AlbumHidden.of(self, rider)
    }

    // The row is filed under key.owner, with no separate identity argument.
    override suspend fun hide(key: AlbumItemKey.Run) = dao.hide(
        AlbumHiddenRow(key.owner, "run", key.id.sessionId, key.id.runId),
    )

    override suspend fun unhide(key: AlbumItemKey.Run) =
        dao.unhide(key.owner, "run", key.id.sessionId, key.id.runId)

}
