/*
 * Declares the data-access contract for the album feature. Nearly every call is scoped to an owner
 * string, and reads return rows, nullable single rows or capped lists. The tables it covers
 * include names, checks, peers, rider plans, copies and their streams, per-owner copy state,
 * fences, hidden items, lifecycle rows, the plan index, the run cache, retention and walk state.
 * Writes are suspend calls that return nothing, apart from addCopy and the bulk deletes. Four
 * non-suspending methods return Flows so callers can observe changes without polling.
 */
package video.pose.app.album

import kotlinx.coroutines.flow.Flow

internal interface AlbumDao {

    suspend fun names(owner: String): List<AlbumNameRow>

    /**
     * Same lookup as names, exposed as a Flow so observers can re-read the list for that owner.
     */
    fun namesChanged(owner: String): Flow<List<AlbumNameRow>>

    suspend fun name(owner: String, kind: String, itemId: String): AlbumNameRow?

    suspend fun deleteOthersStreamAuthority(owner: String)

    suspend fun deleteName(owner: String, kind: String, itemId: String)

    suspend fun putName(row: AlbumNameRow)

    suspend fun noteCheck(row: AlbumCheckRow)

    /**
     * Capped at 64 rows when the caller passes no limit.
     */
    suspend fun leftChecks(owner: String, process: String, limit: Int = 64): List<AlbumCheckRow>

    suspend fun deleteLeftChecks(owner: String, process: String, cameraId: String, sessionId: String, runId: String)

    suspend fun peers(): List<AlbumPeer>

    fun peersChanged(): Flow<List<AlbumPeer>>

    /**
     * Returns null when the rider device has no plan.
     */
    suspend fun newestPlan(riderDeviceId: String): Long?

    suspend fun addCopy(row: AlbumCopyRow): Long

    suspend fun addCopyState(row: AlbumCopyStateRow)

    fun answersChanged(): Flow<Int?>

    suspend fun checks(owner: String, sessionId: String, runId: String): List<AlbumManifestCheckRow>

    /**
     * Takes a list of states to match and a limit.
     */
    suspend fun copiesIn(owner: String, states: List<String>, limit: Int): List<AlbumCopyRow>

    /**
     * Same filter as copiesIn, with the results ordered newest first.
     */
    suspend fun copiesNewestFirst(owner: String, states: List<String>, limit: Int): List<AlbumCopyRow>

    suspend fun copiesOfCamera(
        owner: String,
        cameraId: String,
        live: List<String>,
        sessionId: String,
        runId: String,
        limit: Int,
    ): List<AlbumCopyRow>

    suspend fun copiesOfRun(owner: String, sessionId: String, runId: String): List<AlbumCopyRow>

    suspend fun copiesOfStream(
        owner: String,
        cameraId: String,
        streamId: String,
        sessionId: String,
        runId: String,
        limit: Int,
    ): List<AlbumCopyStreamRow>

    /**
     * The three after-values together with the limit fit keyset paging, where a caller passes back
     * the session, run and camera of the last row it received.
     */
    suspend fun copiesWithReason(
        owner: String,
        state: String,
        reason: String,
        afterSession: String,
        afterRun: String,
        afterCamera: String,
        limit: Int,
    ): List<AlbumCopyRow>

    /**
     * Returns null when the owner holds no copy for that session, run and camera.
     */
    suspend fun copy(owner: String, sessionId: String, runId: String, cameraId: String): AlbumCopyRow?

    suspend fun copyState(owner: String): AlbumCopyStateRow?

    suspend fun copyTotals(owner: String): AlbumCopyTotals

    suspend fun deleteCheck(owner: String, generation: Long)

    suspend fun deleteCopyStreams(owner: String, cameraId: String, sessionId: String, runId: String)

    suspend fun deleteLifecycle(owner: String, sessionId: String, runId: String)

    /**
     * Bounded by a limit and returns an Int, as deleteOthersCopyStreams also does.
     */
    suspend fun deleteOthersCopies(owner: String, limit: Int): Int

    suspend fun deleteOthersCopyState(owner: String)

    suspend fun deleteOthersCopyStreams(owner: String, limit: Int): Int

    /**
     * only and below are nullable, while keep and limit are always given.
     */
    suspend fun deleteRuns(owner: String, keep: Long, only: Long?, below: Long?, limit: Int): Int

    suspend fun dropPlanIndex(owner: String, sessionId: String, runId: String)

    suspend fun fences(owner: String): List<AlbumAccessFenceRow>

    /**
     * Takes a session, run and camera key plus a limit, in the same keyset shape as
     * copiesWithReason.
     */
    suspend fun grantedAfter(
        owner: String,
        sessionId: String,
        runId: String,
        cameraId: String,
        limit: Int,
    ): List<AlbumCopyRow>

    suspend fun hidden(owner: String): List<AlbumHiddenRow>

    suspend fun hide(row: AlbumHiddenRow)

    suspend fun holdsOffline(owner: String, cameraId: String): Boolean

    suspend fun leastUsed(owner: String, limit: Int): List<AlbumCopyRow>

    /**
     * This cursor adds a usedAt timestamp ahead of the session, run and camera fields.
     */
    suspend fun leastUsedAfter(
        owner: String,
        usedAt: Long,
        sessionId: String,
        runId: String,
        cameraId: String,
        limit: Int,
    ): List<AlbumCopyRow>

    suspend fun leastUsedOf(owner: String, cameras: List<String>, limit: Int): List<AlbumCopyRow>

    /**
     * One run's lifecycle row, or null; the owner-only overload below returns every row as a list.
     */
    suspend fun lifecycle(owner: String, sessionId: String, runId: String): AlbumLifecycleRow?

    suspend fun lifecycle(owner: String): List<AlbumLifecycleRow>

    suspend fun offlineCameras(owner: String): List<String>

    suspend fun offlineRunsAfter(owner: String, sessionId: String, runId: String, limit: Int): List<AlbumRunKeyRow>

    /**
     * Single-row lookup in the plan index; null when nothing is stored for that run.
     */
    suspend fun planIndex(owner: String, sessionId: String, runId: String): AlbumPlanIndexRow?

    // Pages the plan index strictly after the (negWall, sessionId, runId) cursor.
    suspend fun planIndexAfter(
        owner: String,
        undated: Boolean,
        negWall: Long,
        sessionId: String,
        runId: String,
        openOnly: Boolean,
        cameraId: String?,
        limit: Int,
    ): List<AlbumPlanIndexRow>

    /**
     * Returns at most one row, and null when the owner's plan index is empty.
     */
    suspend fun planIndexHead(owner: String): AlbumPlanIndexRow?

    suspend fun planIndexSince(owner: String, after: Long, limit: Int): List<AlbumPlanIndexRow>

    /**
     * Keyed by rider device rather than owner, as newestPlan and plansSince also are.
     */
    suspend fun planRow(riderDeviceId: String, sessionId: String, runId: String): AlbumPlanHead?

    fun plansChanged(): Flow<Long?>

    suspend fun plansSince(riderDeviceId: String, after: Long, limit: Int): List<AlbumPlanHead>

    suspend fun putCheck(row: AlbumManifestCheckRow)

    suspend fun putCopy(row: AlbumCopyRow)

    suspend fun putCopyStreams(rows: List<AlbumCopyStreamRow>)

    suspend fun putFence(row: AlbumAccessFenceRow)

    suspend fun putLifecycle(row: AlbumLifecycleRow)

    suspend fun putPlanIndex(rows: List<AlbumPlanIndexRow>)

    suspend fun putRetention(row: MediaRetentionRow)

    suspend fun putRuns(rows: List<AlbumRunCacheRow>)

    suspend fun putStreamAuthority(row: AlbumStreamAuthorityRow)

    suspend fun putWalk(row: AlbumWalkRow)

    suspend fun retention(streamId: String): MediaRetentionRow?

    suspend fun run(owner: String, generation: Long, sessionId: String, runId: String): AlbumRunCacheRow?

    // Pages one generation of the run cache strictly after the (negWall, sessionId, runId) cursor.
    suspend fun runsAfter(
        owner: String,
        generation: Long,
        undated: Boolean,
        negWall: Long,
        sessionId: String,
        runId: String,
        openOnly: Boolean,
        limit: Int,
    ): List<AlbumRunCacheRow>

    /**
     * Accepts a null timestamp.
     */
    suspend fun sealCopies(owner: String, at: Long?)

    suspend fun setAuto(owner: String, after: Long, through: Long)

    suspend fun settlePlan(owner: String, sessionId: String, runId: String)

    suspend fun streamAuthority(owner: String, cameraId: String, streamId: String): AlbumStreamAuthorityRow?

    suspend fun touchCopy(owner: String, sessionId: String, runId: String, cameraId: String, at: Long)

    suspend fun unhide(owner: String, kind: String, scopeId: String, itemId: String)

    /**
     * Returns null when no walk row is stored for the owner.
     */
    suspend fun walk(owner: String): AlbumWalkRow?
}
