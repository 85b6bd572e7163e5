/*
 * Room access to demo_upload rows, keyed by owner and demoId. Rows are read by demo, request or
 * import id, or as the owner's pending and reserved rows oldest first. Writes either fail on an
 * existing key or replace it. casStatusPut runs read, check and write in one transaction, so a
 * status change lands only if the stored row still matches.
 */
package video.pose.app.album.demos

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface DemoUploadDao {

    /**
     * ABORT makes this throw when a row with the same owner and demoId already exists, instead of
     * overwriting it.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(row: DemoUploadRow)

    /**
     * REPLACE overwrites any stored row with the same owner and demoId.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(row: DemoUploadRow)

    @Query("SELECT * FROM demo_upload WHERE owner = :owner AND demoId = :demoId LIMIT 1")
    suspend fun upload(owner: String, demoId: String): DemoUploadRow?

    @Query("SELECT * FROM demo_upload WHERE owner = :owner AND requestId = :requestId LIMIT 1")
    suspend fun byRequest(owner: String, requestId: String): DemoUploadRow?

    @Query("SELECT * FROM demo_upload WHERE owner = :owner AND importId = :importId LIMIT 1")
    suspend fun byImport(owner: String, importId: String): DemoUploadRow?

    @Query(
        "SELECT * FROM demo_upload WHERE owner = :owner " +
            "AND status IN ('pending','reserved') ORDER BY createdAtMs",
    )
    /**
     * Same query as owed, but the Flow emits again whenever the table changes.
     */
    fun pending(owner: String): Flow<List<DemoUploadRow>>

    @Query(
        "SELECT * FROM demo_upload WHERE owner = :owner " +
            "AND status IN ('pending','reserved') ORDER BY createdAtMs",
    )
    suspend fun owed(owner: String): List<DemoUploadRow>

    @Query("SELECT * FROM demo_upload WHERE owner = :owner AND status = :status")
    suspend fun withStatus(owner: String, status: String): List<DemoUploadRow>

    /**
     * Compare-and-set: writes [next] only while the stored row still has [expectedStatus]
     * and [expectedImportId]. Returns 1 when [next] was written, 0 when the row is missing
     * or no longer matches.
     */
    @Transaction
    suspend fun casStatusPut(
        owner: String,
        demoId: String,
        expectedStatus: String,
        expectedImportId: String,
        next: DemoUploadRow,
    ): Int {
        val current = upload(owner, demoId)
        if (current == null) return 0
        // For example, expecting "pending" while the stored row is "reserved" returns 0 and writes
        // nothing.
        if (current.status != expectedStatus || current.importId != expectedImportId) return 0
        put(next)
        return 1
    }

    @Query("DELETE FROM demo_upload WHERE owner = :owner AND demoId = :demoId")
    suspend fun remove(owner: String, demoId: String)

    @Query(
        "DELETE FROM demo_upload WHERE owner = :owner " +
            "AND status = 'published' AND publishedAtMs < :beforeMs",
    )
    /**
     * Rows whose publishedAtMs is null fail the SQL comparison, so they are kept.
     */
    suspend fun prunePublished(owner: String, beforeMs: Long)
}
