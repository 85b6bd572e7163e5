package video.pose.app.interval

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface RiderPlanDao {
    /**
     * On a conflict the stored plan stays as it is and the call returns -1.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertPlan(row: RiderPlanRow): Long

    /**
     * ABORT makes a duplicate target throw a constraint exception, and that insert is rolled back.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertTarget(row: RiderPlanTargetRow)

    /**
     * Matches by primary key. If no stored row matches, nothing is written.
     */
    @Update
    suspend fun updatePlan(row: RiderPlanRow)

    /**
     * Unlike the other lookups, this one ignores riderDeviceId.
     */
    @Query("SELECT * FROM rider_plans WHERE sessionId = :sessionId AND runId = :runId")
    suspend fun plan(sessionId: String, runId: String): RiderPlanRow?

    @Query(
        "SELECT * FROM rider_plans WHERE riderDeviceId = :riderDeviceId AND ordinal > :afterOrder ORDER BY ordinal ASC LIMIT :limit",
    )
    /**
     * Pass the largest ordinal of the previous page to get the next one.
     */
    suspend fun plansAfter(riderDeviceId: String, afterOrder: Long, limit: Int): List<RiderPlanRow>

    @Query(
        "SELECT demo FROM rider_plans WHERE riderDeviceId = :riderDeviceId AND sessionId = :sessionId AND runId = :runId",
    )
    /**
     * Returns null when no matching plan exists, as opposed to false.
     */
    suspend fun demoOf(riderDeviceId: String, sessionId: String, runId: String): Boolean?

    @Query(
        "SELECT channelId FROM rider_plans WHERE riderDeviceId = :riderDeviceId AND sessionId = :sessionId AND runId = :runId",
    )
    suspend fun channelOf(riderDeviceId: String, sessionId: String, runId: String): String?

    @Query(
        "UPDATE rider_plans SET channelId = :channelId " +
            "WHERE riderDeviceId = :riderDeviceId AND sessionId = :sessionId AND runId = :runId",
    )
    /**
     * Returns the number of rows changed. A result of 0 means this rider has no such plan.
     */
    suspend fun learnChannel(riderDeviceId: String, sessionId: String, runId: String, channelId: String): Int

    @Query(
        "SELECT chapterStem FROM rider_plans WHERE riderDeviceId = :riderDeviceId " +
            "AND sessionId = :sessionId AND runId = :runId",
    )
    /**
     * Reads the chapterStem column.
     */
    suspend fun folderOf(riderDeviceId: String, sessionId: String, runId: String): String?

    @Query("SELECT * FROM rider_plans WHERE riderDeviceId = :riderDeviceId ORDER BY ordinal")
    suspend fun allPlans(riderDeviceId: String): List<RiderPlanRow>

    @Query(
        "SELECT * FROM rider_plans WHERE sessionId = :sessionId AND targetCameraId = :cameraId " +
            "AND riderDeviceId = :riderDeviceId ORDER BY ordinal DESC LIMIT 1",
    )
    /**
     * When several plans of the session target the camera, the one with the highest ordinal wins.
     */
    suspend fun latestForTarget(sessionId: String, cameraId: String, riderDeviceId: String): RiderPlanRow?

    /** Whether a plan of this rider has no delivery row toward the camera yet. */
    @Query(
        "SELECT EXISTS(SELECT 1 FROM rider_plans WHERE riderDeviceId = :rider " +
            "AND NOT EXISTS(SELECT 1 FROM rider_delivery_ledger WHERE sessionId = rider_plans.sessionId " +
            "AND runId = rider_plans.runId AND targetCameraId = :camera))",
    )
    /**
     * The inner lookup matches ledger rows by session, run and camera only, not by device. The
     * query is true as soon as any single plan of this rider lacks a row.
     */
    suspend fun unpublishedToward(rider: String, camera: String): Boolean
}
