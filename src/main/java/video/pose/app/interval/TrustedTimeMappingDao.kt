/*
 * Declares the suspend read and write operations on trusted_time_mappings_v2, where a row is found
 * by source device, source boot and camera boot identifiers.
 */
package video.pose.app.interval

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
public interface TrustedTimeMappingDao {
    /**
     * A conflicting row is replaced whole, not merged field by field.
     */
    @Insert(onConflict = OnConflictStrategy.Companion.REPLACE)
    public suspend fun upsert(row: TrustedTimeMappingRow)

    @Query("SELECT * FROM trusted_time_mappings_v2")
    public suspend fun all(): List<TrustedTimeMappingRow>

    @Query(
        "SELECT * FROM trusted_time_mappings_v2 " +
            "WHERE sourceDeviceId = :sourceDeviceId AND sourceBootId = :sourceBootId AND cameraBootId = :cameraBootId"
    )
    /**
     * Returns null when no row matches all three identifiers.
     */
    public suspend fun find(
        sourceDeviceId: String,
        sourceBootId: String,
        cameraBootId: String,
    ): TrustedTimeMappingRow?
}
