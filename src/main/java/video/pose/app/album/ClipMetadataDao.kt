/*
 * Reads and writes per-owner sync state for clip metadata through Room: rows in clip_metadata_sync
 * are addressed by owner, sessionId, runId and item, and a cursor row in clip_metadata_cursor is
 * looked up by owner. Due work is found by comparing mutationDue with a caller-given time and read
 * in key order, first with dirty and then page by page with dirtyAfter, seeded from the last row
 * returned.
 */
package video.pose.app.album

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ClipMetadataDao {
    /**
     * Room re-runs this query and emits a new list after writes to clip_metadata_sync, so
     * collectors see changes made through put, delete and resetAll.
     */
    @Query("SELECT * FROM clip_metadata_sync WHERE owner = :owner")
    fun observeRows(owner: String): Flow<List<ClipMetadataSyncRow>>

    @Query("""
        SELECT * FROM clip_metadata_sync
        WHERE owner = :owner AND sessionId = :sessionId AND runId = :runId AND item = :item
    """)
    /**
     * Exact lookup on all four key columns; returns null when no row matches.
     */
    suspend fun sync(owner: String, sessionId: String, runId: String, item: String): ClipMetadataSyncRow?

    @Query("SELECT * FROM clip_metadata_sync WHERE owner = :owner")
    suspend fun all(owner: String): List<ClipMetadataSyncRow>

    @Query("""
        SELECT * FROM clip_metadata_sync
        WHERE owner = :owner AND mutationDue <= :now
        ORDER BY sessionId ASC, runId ASC, item ASC
        LIMIT :limit
    """)
    /**
     * A row is due when mutationDue is at or before now: due at 1000, it is returned for now =
     * 1000 but not for now = 999. The sort order matches dirtyAfter, so the last row of this page
     * can seed the next call.
     */
    suspend fun dirty(owner: String, now: Long, limit: Int): List<ClipMetadataSyncRow>

    // Keyset paging over (sessionId, runId, item), continuing after the given key.
    @Query("""
        SELECT * FROM clip_metadata_sync
        WHERE owner = :owner AND mutationDue <= :now AND (
            sessionId > :afterSession OR
            (sessionId = :afterSession AND (
                runId > :afterRun OR
                (runId = :afterRun AND item > :afterItem)
            ))
        )
        ORDER BY sessionId ASC, runId ASC, item ASC
        LIMIT :limit
    """)
    /**
     * Pass the sessionId, runId and item of the previous page's last row: after (s1, r2, b) the
     * page goes on with (s1, r2, c), then (s1, r3, …), then (s2, …), so with an unchanged table no
     * row is returned twice.
     */
    suspend fun dirtyAfter(
        owner: String,
        now: Long,
        afterSession: String,
        afterRun: String,
        afterItem: String,
        limit: Int,
    ): List<ClipMetadataSyncRow>

    /**
     * A row that conflicts with an existing one replaces it rather than failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(row: ClipMetadataSyncRow)

    /**
     * Removes a single key; a key with no row leaves the table unchanged.
     */
    @Query("DELETE FROM clip_metadata_sync WHERE owner = :owner AND sessionId = :sessionId AND runId = :runId AND item = :item")
    suspend fun delete(owner: String, sessionId: String, runId: String, item: String)

    /**
     * Clears every sync row of this owner, but its cursor row in clip_metadata_cursor stays.
     */
    @Query("DELETE FROM clip_metadata_sync WHERE owner = :owner")
    suspend fun resetAll(owner: String)

    /**
     * Null until a cursor row is written for this owner; putCursor replaces an existing row on
     * conflict.
     */
    @Query("SELECT * FROM clip_metadata_cursor WHERE owner = :owner")
    suspend fun cursor(owner: String): ClipMetadataCursorRow?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putCursor(row: ClipMetadataCursorRow)

    // One row of the given run together with its 'notes.latest' value, or '' when there is none.
    @Query("""
        SELECT sessionId, runId, 'notes.latest' AS noteOwner,
               COALESCE((
                   SELECT valueJson FROM clip_metadata_sync note_state
                   WHERE note_state.owner = sync_state.owner
                       AND note_state.sessionId = sync_state.sessionId
                       AND note_state.runId = sync_state.runId
                       AND note_state.item = 'notes.latest'
               ), '') AS sourceValueJson
        FROM clip_metadata_sync sync_state
        WHERE owner = :owner AND sessionId = :sessionId AND runId = :runId
        LIMIT 1
    """)
    /**
     * LIMIT 1 keeps a single row however many items the run has, since the output uses only its
     * sessionId and runId; null comes back only when the run has no rows at all.
     */
    suspend fun sourceNoteEditor(owner: String, sessionId: String, runId: String): ClipNoteEditorRow?

    @Query("DELETE FROM clip_metadata_sync WHERE owner = :owner AND sessionId = :sessionId AND runId = :runId")
    suspend fun deleteOfRun(owner: String, sessionId: String, runId: String)

}
