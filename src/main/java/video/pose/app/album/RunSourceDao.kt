/*
 * Room access to run-source rows looked up by owner, session and run; put replaces a conflicting
 * row rather than failing.
 */
package video.pose.app.album

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
internal interface RunSourceDao {
    /**
     * Returns null when no row matches all three values.
     */
    @Query("SELECT * FROM album_run_sources_v1 WHERE owner=:owner AND sessionId=:sessionId AND runId=:runId")
    suspend fun source(owner: String, sessionId: String, runId: String): RunSourceRow?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(row: RunSourceRow)
}
