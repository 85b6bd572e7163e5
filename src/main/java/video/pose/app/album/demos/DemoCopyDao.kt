package video.pose.app.album.demos

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface DemoCopyDao {
    /**
     * demoId breaks ties on equal createdAtMs, keeping the emitted order stable.
     */
    @Query("SELECT * FROM demo_copies_v1 WHERE owner = :owner ORDER BY createdAtMs, demoId")
    fun observe(owner: String): Flow<List<DemoCopyRow>>

    @Query("SELECT * FROM demo_copies_v1 WHERE owner = :owner AND status = :status ORDER BY changedAtMs, demoId")
    suspend fun withStatus(owner: String, status: String): List<DemoCopyRow>

    @Query("SELECT * FROM demo_copies_v1 WHERE owner = :owner AND demoId = :demoId LIMIT 1")
    suspend fun copy(owner: String, demoId: String): DemoCopyRow?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(row: DemoCopyRow)

    @Query("UPDATE demo_copies_v1 SET status = 'unavailable', changedAtMs = :changedAtMs WHERE owner = :owner AND demoId = :demoId")
    suspend fun markUnavailable(owner: String, demoId: String, changedAtMs: Long)

    @Query("DELETE FROM demo_copies_v1 WHERE owner = :owner AND demoId = :demoId")
    suspend fun remove(owner: String, demoId: String)

    /** CAS write: puts `next` only if the stored row is unchanged. */
    @Transaction
    suspend fun casCopyPut(
        owner: String,
        demoId: String,
        expectedStatus: String,
        expectedDemoVersion: Long,
        expectedChangedAtMs: Long,
        next: DemoCopyRow,
    ): Int {
        // A missing row returns 0, so this write never inserts.
        val current = copy(owner, demoId) ?: return 0
        // Any differing field means another write landed since the caller read the row.
        if (current.status != expectedStatus || current.demoVersion != expectedDemoVersion || current.changedAtMs != expectedChangedAtMs) return 0
        put(next)
        return 1
    }

    @Transaction
    suspend fun casMarkUnavailable(
        owner: String,
        demoId: String,
        expectedChangedAtMs: Long,
        changedAtMs: Long,
    ): Int {
        val current = copy(owner, demoId) ?: return 0
        // Only the changedAtMs fence is checked; the current status is ignored.
        if (current.changedAtMs != expectedChangedAtMs) return 0
        markUnavailable(owner, demoId, changedAtMs)
        return 1
    }

    /**
     * CAS reservation write. Succeeds iff the row is still in the exact state the caller
     * read: same changedAtMs/status when `expected` is non-null, absent when it
     * is null. A row marked `unavailable` is never overwritten by a reservation.
     */
    @Transaction
    suspend fun casReserve(
        owner: String,
        demoId: String,
        expected: DemoCopyRow?,
        next: DemoCopyRow,
    ): Int {
        // A null expected means the caller saw no row, so this succeeds only while none exists.
        val current = copy(owner, demoId)
        val matches = if (expected == null) {
            current == null
        } else {
            current != null &&
                current.changedAtMs == expected.changedAtMs &&
                current.status == expected.status
        }
        if (!matches) return 0
        // Never resurrect a row that is marked unavailable.
        if (current?.status == DemoCopyStatus.UNAVAILABLE.key) return 0
        put(next)
        return 1
    }

    /** Marks the row unavailable in place, guarded by the changedAtMs fence. */
    @Transaction
    suspend fun casUnavailableInPlace(
        owner: String,
        demoId: String,
        expectedChangedAtMs: Long,
    ): Int {
        val current = copy(owner, demoId) ?: return 0
        if (current.changedAtMs != expectedChangedAtMs) return 0
        // Already unavailable counts as success without writing, so retries return 1.
        if (current.status == DemoCopyStatus.UNAVAILABLE.key) return 1
        // changedAtMs is kept, so the same fence still matches afterwards; unlike markUnavailable,
        // progress and projection are cleared.
        put(current.copy(status = DemoCopyStatus.UNAVAILABLE.key, doneBytes = 0L, projectionJson = null))
        return 1
    }
}
