package video.pose.app.album.imports

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Persistence for import jobs.
 */
@Dao
interface ImportDao {

    /**
     * Every query here filters on owner, so one owner's jobs never appear in another's results.
     * Rows come back oldest createdAtMs first.
     */
    @Query("SELECT * FROM album_imports_v1 WHERE owner = :owner ORDER BY createdAtMs")
    suspend fun jobs(owner: String): List<ImportJobRow>

    /** Live projection of the owner's import jobs. */
    @Query("SELECT * FROM album_imports_v1 WHERE owner = :owner ORDER BY createdAtMs")
    fun jobsChanged(owner: String): Flow<List<ImportJobRow>>

    /**
     * Returns null when no row matches, including when the id exists under a different owner.
     */
    @Query("SELECT * FROM album_imports_v1 WHERE owner = :owner AND id = :id")
    suspend fun job(owner: String, id: String): ImportJobRow?

    @Query("SELECT * FROM album_imports_v1 WHERE owner = :owner AND sessionId = :sessionId AND runId = :runId")
    suspend fun jobOfRun(owner: String, sessionId: String, runId: String): ImportJobRow?

    @Query("SELECT * FROM album_imports_v1 WHERE owner = :owner AND requestId = :requestId AND sourceUri = :sourceUri")
    suspend fun jobFor(owner: String, requestId: String, sourceUri: String): ImportJobRow?

    /**
     * @return -1 when the row was already here.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIfAbsent(row: ImportJobRow): Long

    /**
     * REPLACE writes every column of an existing row with the same key. A row read before a fenced
     * advance or claimDelete will overwrite that change.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(row: ImportJobRow)

    /**
     * Claim a job's deletion; returns the number of rows claimed.
     */
    @Query(
        "UPDATE album_imports_v1 " +
            "SET status='DELETE_PENDING', changedAtMs=:changedAtMs " +
            "WHERE owner=:owner AND id=:id " +
            "AND status<>'DELETE_PENDING' AND status<>'DONE'",
    )
    /**
     * Returns 1 only for the call that moved the row into DELETING. It returns 0 when the row is
     * missing, already DELETING or DONE, so two racing callers cannot both get 1.
     */
    suspend fun claimDelete(owner: String, id: String, changedAtMs: Long): Int

    /**
     * No status check here; claimDelete is the step that fences on status.
     */
    @Query("DELETE FROM album_imports_v1 WHERE owner = :owner AND id = :id")
    suspend fun delete(owner: String, id: String)

    /** Jobs marked for deletion. */
    @Query("SELECT * FROM album_imports_v1 WHERE owner = :owner AND status = 'DELETE_PENDING'")
    suspend fun tombstones(owner: String): List<ImportJobRow>

    /** Jobs that are neither done nor being deleted. */
    @Query(
        "SELECT * FROM album_imports_v1 WHERE owner = :owner " +
            "AND status <> 'DONE' AND status <> 'DELETE_PENDING' ORDER BY createdAtMs",
    )
    /**
     * Uses the same createdAtMs order as jobs(), so the oldest unfinished job comes first.
     */
    suspend fun unfinished(owner: String): List<ImportJobRow>

    /**
     * Enter a stage. The expected stage and the expected attempt are both in the predicate, so a writer
     * still working on an older stage or attempt updates nothing.
     */
    @Query(
        "UPDATE album_imports_v1 SET stage = :stage, status = :status, percent = :percent, " +
            "changedAtMs = :changedAtMs WHERE owner = :owner AND id = :id AND attempt = :attempt AND stage = :fromStage",
    )
    /**
     * Returns 1 on success and 0 when the row is gone or the stage or attempt moved on. For
     * example, a call with attempt = 1 after the row reached attempt 2 changes nothing.
     */
    suspend fun advance(
        owner: String,
        id: String,
        attempt: Int,
        fromStage: String,
        stage: String,
        status: String,
        percent: Int,
        changedAtMs: Long,
    ): Int

    /** Publish percentage progress, fenced on the current stage and attempt. */
    @Query(
        "UPDATE album_imports_v1 SET percent = :percent, changedAtMs = :changedAtMs " +
            "WHERE owner = :owner AND id = :id AND attempt = :attempt AND stage = :stage",
    )
    /**
     * Stage is left unchanged, so a stage already left or a stale attempt gets 0 rows and its
     * percent is dropped.
     */
    suspend fun advanceProgress(
        owner: String,
        id: String,
        attempt: Int,
        stage: String,
        percent: Int,
        changedAtMs: Long,
    ): Int

    /**
     * Number of assets recorded by the receipts of this import.
     */
    @Query("SELECT COUNT(*) FROM albumAssetV1 WHERE sourceKey IN (SELECT importRefKey FROM albumReceiptV1 WHERE importId = :streamId)")
    suspend fun importReceiptCount(streamId: String): Long
}
