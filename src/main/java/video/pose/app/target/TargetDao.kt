/*
 * Reads the settings row for an owner once, or as a Flow that Room re-runs when
 * rider_target_settings_v1 changes, and saves a row, replacing any conflicting one.
 */
package video.pose.app.target

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TargetDao {
    @Query("SELECT * FROM rider_target_settings_v1 WHERE owner=:owner")
    suspend fun setting(owner: String): TargetSettingRow?

    @Query("SELECT * FROM rider_target_settings_v1 WHERE owner=:owner")
    fun observeSetting(owner: String): Flow<TargetSettingRow?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveSetting(row: TargetSettingRow)
}
