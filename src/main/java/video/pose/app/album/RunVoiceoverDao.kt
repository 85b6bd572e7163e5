/*
 * Room access to two tables: voiceover rows in run_voiceovers_v1, addressed by owner, riderId,
 * sessionId, runId and id, and one cursor row per owner in run_voiceovers_cursor_v1. Both writes
 * replace whole rows on conflict, while delete only flags a row. Setting dirty lets the dirty
 * query pick deletions up alongside completed or failed rows.
 */
package video.pose.app.album

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

// The run-voiceover local index and its per-owner sync cursor.
@Dao
interface RunVoiceoverDao {

    /**
     * REPLACE overwrites every column of a row with the same key, so callers must pass the full
     * row, not just the changed fields.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(row: RunVoiceoverRow)

    // A flagged tombstone is written in place, never removed.
    @Query("UPDATE run_voiceovers_v1 SET deleted = 1, dirty = 1 WHERE owner = :owner AND riderId = :riderId AND sessionId = :sessionId AND runId = :runId AND id = :id")
    suspend fun delete(owner: String, riderId: String, sessionId: String, runId: String, id: String)

    // Only completed, non-deleted voiceovers of the run.
    @Query("SELECT * FROM run_voiceovers_v1 WHERE owner = :owner AND riderId = :riderId AND sessionId = :sessionId AND runId = :runId AND deleted = 0 AND state = 'complete' ORDER BY id")
    suspend fun ofRun(
        owner: String,
        riderId: String,
        sessionId: String,
        runId: String,
    ): List<RunVoiceoverRow>

    /**
     * Unlike ofRun, this also returns deleted and unfinished rows; null when no row matches.
     */
    @Query("SELECT * FROM run_voiceovers_v1 WHERE owner = :owner AND riderId = :riderId AND sessionId = :sessionId AND runId = :runId AND id = :id")
    suspend fun row(owner: String, riderId: String, sessionId: String, runId: String, id: String): RunVoiceoverRow?

    @Query("SELECT * FROM run_voiceovers_v1 WHERE owner = :owner ORDER BY riderId, sessionId, runId, id")
    suspend fun all(owner: String): List<RunVoiceoverRow>

    /**
     * A row is due only once retryAtMs has passed: with now = 1000 a row with retryAtMs = 1200
     * waits, and retryAtMs = 0 is due at once. Unfinished rows stay out unless failed = 1. Oldest
     * createdAtMs comes first, capped at limit.
     */
    @Query(
        """
        SELECT * FROM run_voiceovers_v1
        WHERE owner = :owner
              AND dirty = 1
              AND retryAtMs <= :now
              AND (state = 'complete' OR failed = 1)
        ORDER BY createdAtMs
        LIMIT :limit
        """
    )
    suspend fun dirty(owner: String, now: Long, limit: Int): List<RunVoiceoverRow>

    /**
     * Null until a cursor row has been put for this owner.
     */
    @Query("SELECT * FROM run_voiceovers_cursor_v1 WHERE owner = :owner")
    suspend fun cursor(owner: String): RunVoiceoversCursorRow?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putCursor(row: RunVoiceoversCursorRow)

    /**
     * Dirty rows still in one of the four pre-complete states, which the dirty query skips unless
     * failed.
     */
    @Query("SELECT * FROM run_voiceovers_v1 WHERE owner = :owner AND dirty = 1 AND state IN ('pending_manual','queued','encoding','uploading')")
    suspend fun drafts(owner: String): List<RunVoiceoverRow>

    // Rows of the owner, of its published owner key, or of owner keys under the operation prefix.
    @Query("SELECT * FROM run_voiceovers_v1 WHERE owner = :owner OR owner = :publishedOwner OR owner LIKE :operationPrefix || '%'")
    suspend fun scopeRows(
        owner: String,
        publishedOwner: String = voiceoverPublishedOwner(owner),
        operationPrefix: String = voiceoverOperationPrefix(owner),
    ): List<RunVoiceoverRow>

    /**
     * Same filter as scopeRows, but as a Flow that Room re-runs when the table changes.
     */
    @Query("SELECT * FROM run_voiceovers_v1 WHERE owner = :owner OR owner = :publishedOwner OR owner LIKE :operationPrefix || '%'")
    fun changed(
        owner: String,
        publishedOwner: String = voiceoverPublishedOwner(owner),
        operationPrefix: String = voiceoverOperationPrefix(owner),
    ): Flow<List<RunVoiceoverRow>>
}
