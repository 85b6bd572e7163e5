/*
 * Provides Room queries that page through sealed local rows waiting for delivery and then record
 * each confirmation once. Paging is keyset based: the caller passes the key of the last row it saw
 * and a limit, and gets the next rows in key order. Each confirm update writes only while the
 * stored payload is still null and returns the number of affected rows, so a result of 0 means the
 * row was already confirmed, not sealed where that is checked, or missing.
 */
package video.pose.app.interval

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
internal interface StateObjectDao {
    /**
     * IGNORE keeps any existing row with a conflicting key unchanged and silently drops the new
     * one.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun upsertRemote(row: RemoteStateObjectRow)

    @Query(
        "SELECT * FROM `remote_state_objects_v1` WHERE writerDeviceId=:writerDeviceId AND kind=:kind AND objectId=:objectId",
    )
    suspend fun remote(writerDeviceId: String, kind: String, objectId: String): RemoteStateObjectRow?

    @Query(
        """
        SELECT * FROM `interval_commands_v2`
        WHERE `cameraDeviceId` = :cameraId
          AND `state` = 'SEALED'
          AND (
            :afterSessionId IS NULL OR
            `sessionId` > :afterSessionId OR
            (`sessionId` = :afterSessionId AND `runIdKey` > :afterRunIdKey) OR
            (`sessionId` = :afterSessionId AND `runIdKey` = :afterRunIdKey AND `commandId` > :afterCommandId)
          )
        ORDER BY `sessionId`, `runIdKey`, `commandId`
        LIMIT :limit
        """,
    )
    /**
     * A null afterSessionId returns the first page. Otherwise rows come strictly after the tuple:
     * for example, after (s1, r2, c3) come (s1, r2, c4), then (s1, r3, …), then (s2, …).
     */
    suspend fun pendingCommands(
        cameraId: String,
        afterSessionId: String?,
        afterRunIdKey: String?,
        afterCommandId: String?,
        limit: Int,
    ): List<IntervalCommandRow>

    @Query(
        """
        SELECT * FROM `interval_commands_v2`
        WHERE `cameraDeviceId` = :cameraId
          AND `sessionId` = :sessionId
          AND `state` = 'SEALED'
          AND `deliveryState` != 'APPLIED'
        ORDER BY `intervalIndex` DESC, `runIdKey` DESC, `commandId` DESC
        """,
    )
    /**
     * Rows come back newest interval first. A null sessionId matches nothing, because SQL equality
     * with NULL is never true.
     */
    suspend fun pendingReceipts(cameraId: String, sessionId: String?): List<IntervalCommandRow>

    @Query(
        """
        UPDATE `interval_commands_v2`
        SET `commandStatusJson` = :content, `commandStatusVersion` = :version
        WHERE `cameraDeviceId` = :cameraId
          AND `sessionId` = :sessionId
          AND `runIdKey` = :runIdKey
          AND `commandId` = :commandId
          AND `state` = 'SEALED'
          AND `commandStatusJson` IS NULL
        """,
    )
    /**
     * Because of the IS NULL guard, the first stored status wins. A repeated call returns 0 and
     * changes nothing.
     */
    suspend fun confirmCommand(
        cameraId: String,
        sessionId: String,
        runIdKey: String,
        commandId: String,
        version: Long,
        content: String,
    ): Int

    @Query(
        """
        UPDATE `remote_state_objects_v1`
        SET `keyVersion` = :version, `contentJson` = :content
        WHERE writerDeviceId = :cameraId AND kind = 'state' AND objectId = 'state'
          AND (`keyVersion` IS NULL OR `contentJson` IS NULL)
        """,
    )
    /**
     * Fills the camera's single 'state' object only while its version or content is missing. Once
     * both are set, later calls return 0.
     */
    suspend fun confirmState(cameraId: String, version: Long, content: String): Int

    /** Keyset page ordered by session id, then run id. */
    @Query(
        """
        SELECT * FROM `interval_executions_v2`
        WHERE `cameraDeviceId` = :cameraId
          AND `state` = 'SEALED'
          AND (
            `sessionId` > :afterSessionId OR
            (`sessionId` = :afterSessionId AND `runId` > :afterRunId)
          )
        ORDER BY `sessionId`, `runId`
        LIMIT :limit
        """,
    )
    /**
     * This query has no null-start branch, so a null afterSessionId makes both comparisons unknown
     * and returns no rows. The caller must pass a real starting key.
     */
    suspend fun pendingIntervals(cameraId: String, afterSessionId: String?, afterRunId: String?, limit: Int): List<IntervalExecutionRow>

    @Query(
        "UPDATE `interval_executions_v2` SET `replicaStateJson` = :content, `replicaStateVersion` = :version " +
            "WHERE `cameraDeviceId` = :cameraId AND `sessionId` = :sessionId AND `runId` = :runId " +
            "AND `replicaStateJson` IS NULL",
    )
    suspend fun confirmInterval(cameraId: String, sessionId: String, runId: String, version: Long, content: String): Int

    /**
     * Room re-emits whenever remote_state_objects_v1 changes. Only rows whose content has arrived
     * are counted.
     */
    @Query("SELECT COUNT(*) FROM `remote_state_objects_v1` WHERE contentJson IS NOT NULL")
    fun replicaCount(): Flow<Int>

    @Query(
        "SELECT * FROM `rider_plans_v2` " +
            "WHERE riderDeviceId = :riderDeviceId AND state = 'SEALED' " +
            "AND (sessionId > :afterSessionId OR (sessionId = :afterSessionId AND runId > :afterRunId)) " +
            "ORDER BY sessionId, runId LIMIT :limit",
    )
    /**
     * This query follows the same rule as pendingIntervals, so a null afterSessionId returns an
     * empty list.
     */
    suspend fun pendingPlans(
        riderDeviceId: String,
        afterSessionId: String?,
        afterRunId: String?,
        limit: Int,
    ): List<RiderPlanRow>

    @Query(
        "UPDATE rider_plans_v2 SET deliveryJson = :content " +
            "WHERE riderDeviceId = :riderDeviceId AND sessionId = :sessionId AND runId = :runId AND deliveryJson IS NULL",
    )
    /**
     * The first delivery payload stays in place. A later call on the same run returns 0.
     */
    suspend fun confirmPlan(
        riderDeviceId: String,
        sessionId: String,
        runId: String,
        version: Long,
        content: String,
    ): Int
}
