/*
 * Room data-access interface over the session owner, camera state, interval command and interval
 * execution tables, with every query filtered by cameraId. Most list queries page by keyset: the
 * caller passes the last row's sort key and a limit, and gets rows strictly after it in the same
 * order. An empty afterSession makes the cursor test true, so paging starts from the first row.
 * The two Flow methods re-emit whenever Room sees the tables they read change.
 */
package video.pose.app.interval

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
internal interface CameraJournalDao {
    @Insert
    suspend fun insertSessionOwner(row: CameraSessionOwnerRow)

    @Query(
        "SELECT * FROM camera_session_owner " +
            "WHERE cameraId=:cameraId AND sessionId=:sessionId LIMIT 1",
    )
    suspend fun sessionOwner(
        cameraId: String,
        sessionId: String,
    ): CameraSessionOwnerRow?

    @Query("SELECT * FROM camera_session_owner WHERE cameraId=:cameraId")
    suspend fun allSessionOwners(cameraId: String): List<CameraSessionOwnerRow>

    @Upsert
    suspend fun upsertState(row: CameraStateRow)

    @Query("SELECT * FROM camera_state WHERE cameraId=:cameraId LIMIT 1")
    suspend fun state(cameraId: String): CameraStateRow?

    @Upsert
    suspend fun upsertCommand(row: IntervalCommandRow)

    /**
     * True when any ACCEPTED command of this camera already holds the given localCameraRevision.
     */
    @Query(
        "SELECT EXISTS(SELECT 1 FROM interval_command " +
            "WHERE cameraId=:cameraId AND status='ACCEPTED' " +
            "AND localCameraRevision=:revision LIMIT 1)",
    )
    suspend fun acceptedRunlessRevisionCollision(
        cameraId: String,
        revision: Long,
    ): Boolean

    /**
     * Keyset page of ACCEPTED commands after the cursor (localCameraRevision, cameraSessionId,
     * sourceCommandId). With cursor (5, s1, c2) it returns (5, s1, c3), then (5, s2, …), then
     * revision 6 and up.
     */
    @Query(
        """SELECT * FROM interval_command WHERE cameraId=:cameraId AND status='ACCEPTED' AND (
         localCameraRevision>:afterRevision OR
         (localCameraRevision=:afterRevision AND (cameraSessionId>:afterSession OR
           (cameraSessionId=:afterSession AND sourceCommandId>:afterCommand))))
         ORDER BY localCameraRevision,cameraSessionId,sourceCommandId LIMIT :limit""",
    )
    suspend fun acceptedRunlessSharingRevisionAfter(
        cameraId: String,
        afterRevision: Long,
        afterSession: String,
        afterCommand: String,
        limit: Int,
    ): List<IntervalCommandRow>

    /**
     * Unpaged, and ordered by revision only, so the order among commands with equal revisions is
     * not fixed.
     */
    @Query(
        """SELECT * FROM interval_command WHERE cameraId=:cameraId
       AND status IN ('ACCEPTED','PENDING_TIME') ORDER BY localCameraRevision""",
    )
    suspend fun allCommands(cameraId: String): List<IntervalCommandRow>

    /**
     * Pages commands of every status by (cameraSessionId, sourceCommandId). When afterSession is
     * empty, afterCommand is ignored.
     */
    @Query(
        """SELECT * FROM interval_command WHERE cameraId=:cameraId AND (
         :afterSession='' OR cameraSessionId>:afterSession OR
         (cameraSessionId=:afterSession AND sourceCommandId>:afterCommand))
         ORDER BY cameraSessionId,sourceCommandId LIMIT :limit""",
    )
    suspend fun runlessCommandsAfter(
        cameraId: String,
        afterSession: String,
        afterCommand: String,
        limit: Int,
    ): List<IntervalCommandRow>

    /**
     * Same paging as above, limited to one session, with an empty afterCommand starting at the
     * session's first command.
     */
    @Query(
        """SELECT * FROM interval_command WHERE cameraId=:cameraId AND cameraSessionId=:sessionId AND (
         :afterCommand='' OR sourceCommandId>:afterCommand)
         ORDER BY sourceCommandId LIMIT :limit""",
    )
    suspend fun runlessCommandsOfSession(
        cameraId: String,
        sessionId: String,
        afterCommand: String,
        limit: Int,
    ): List<IntervalCommandRow>

    @Query(
        """SELECT * FROM interval_command WHERE cameraId=:cameraId
       AND status='PENDING_TIME' ORDER BY sequence""",
    )
    suspend fun pendingTimeCommands(cameraId: String): List<IntervalCommandRow>

    /**
     * Pages EDGE-origin PENDING_TIME commands by (cameraSessionId, intervalRunId, sequence). The
     * afterCommand cursor is compared with the sequence column.
     */
    @Query(
        """SELECT * FROM interval_command
       WHERE cameraId=:cameraId AND commandOrigin='EDGE' AND status='PENDING_TIME'
         AND (:afterSession='' OR cameraSessionId>:afterSession
           OR (cameraSessionId=:afterSession AND intervalRunId>:afterRun)
           OR (cameraSessionId=:afterSession AND intervalRunId=:afterRun
             AND sequence>:afterCommand))
       ORDER BY cameraSessionId, intervalRunId, sequence LIMIT :limit""",
    )
    suspend fun pendingTimeCommandPage(
        cameraId: String,
        afterSession: String,
        afterRun: String,
        afterCommand: String,
        limit: Int,
    ): List<IntervalCommandRow>

    /**
     * The full command key maps runIdKey to intervalRunId and commandId to sequence.
     */
    @Query(
        "SELECT * FROM interval_command WHERE cameraId=:cameraId " +
            "AND cameraSessionId=:sessionId AND intervalRunId=:runIdKey " +
            "AND sequence=:commandId LIMIT 1",
    )
    suspend fun command(
        cameraId: String,
        sessionId: String,
        runIdKey: String,
        commandId: String,
    ): IntervalCommandRow?

    @Upsert
    suspend fun upsertInterval(row: IntervalExecutionRow)

    /**
     * Pages every execution row of the camera by (cameraSessionId, runId), with no status or
     * outcome filter.
     */
    @Query(
        "SELECT * FROM interval_execution WHERE cameraId=:cameraId " +
            "AND (:afterSession='' OR cameraSessionId>:afterSession OR " +
            "(cameraSessionId=:afterSession AND runId>:afterRun)) " +
            "ORDER BY cameraSessionId, runId LIMIT :limit",
    )
    suspend fun unsettledSegments(
        cameraId: String,
        afterSession: String,
        afterRun: String,
        limit: Int,
    ): List<IntervalExecutionRow>

    /**
     * Same paging, but only rows whose windowOutcome is set.
     */
    @Query(
        """SELECT * FROM interval_execution WHERE cameraId=:cameraId
       AND windowOutcome IS NOT NULL AND (:afterSession='' OR cameraSessionId>:afterSession OR
         (cameraSessionId=:afterSession AND runId>:afterRun))
       ORDER BY cameraSessionId, runId LIMIT :limit""",
    )
    suspend fun settledOutputPage(
        cameraId: String,
        afterSession: String,
        afterRun: String,
        limit: Int,
    ): List<IntervalExecutionRow>

    /**
     * AND binds tighter than OR, so cameraId is repeated in the second branch to keep it on this
     * camera. Rows match if they are ACCEPTED or PENDING_TIME, or upload-authorized with either
     * commit flag still 0.
     */
    @Query(
        "SELECT * FROM interval_execution WHERE cameraId=:cameraId " +
            "AND status IN ('ACCEPTED','PENDING_TIME') OR " +
            "(cameraId=:cameraId AND windowOutcome='upload-authorized' " +
            "AND (uploadAckCommitted=0 OR uploadGcCommitted=0))",
    )
    suspend fun activeIntervals(cameraId: String): List<IntervalExecutionRow>

    /**
     * Existence form of the activeIntervals predicate; the two must be kept identical or they will
     * disagree.
     */
    @Query(
        """SELECT EXISTS(SELECT 1 FROM interval_execution WHERE cameraId=:cameraId
         AND status IN ('ACCEPTED','PENDING_TIME') OR
         (cameraId=:cameraId AND windowOutcome='upload-authorized'
         AND (uploadAckCommitted=0 OR uploadGcCommitted=0)) LIMIT 1)""",
    )
    suspend fun hasActiveIntervals(cameraId: String): Boolean

    /**
     * Paged, but it tests only the status branch, so upload-authorized rows awaiting commits are
     * not included.
     */
    @Query(
        "SELECT * FROM interval_execution WHERE cameraId=:cameraId " +
            "AND status IN ('ACCEPTED','PENDING_TIME') AND (:afterSession='' OR " +
            "cameraSessionId>:afterSession OR " +
            "(cameraSessionId=:afterSession AND runId>:afterRun)) " +
            "ORDER BY cameraSessionId, runId LIMIT :limit",
    )
    suspend fun activeIntervalPage(
        cameraId: String,
        afterSession: String,
        afterRun: String,
        limit: Int,
    ): List<IntervalExecutionRow>

    @Query(
        "SELECT * FROM interval_execution WHERE cameraId=:cameraId " +
            "ORDER BY cameraSessionId, runId",
    )
    suspend fun allIntervals(cameraId: String): List<IntervalExecutionRow>

    /**
     * Newest camera opening first, which suits a bounded recent list.
     */
    @Query(
        "SELECT * FROM interval_execution WHERE cameraId=:cameraId " +
            "ORDER BY cameraOpenedAtMs DESC LIMIT :limit",
    )
    suspend fun recentIntervals(
        cameraId: String,
        limit: Int,
    ): List<IntervalExecutionRow>

    @Query(
        """SELECT * FROM interval_execution WHERE cameraId=:cameraId
       AND status='PENDING_TIME' ORDER BY cameraSessionId, runId""",
    )
    suspend fun pendingBoundaries(cameraId: String): List<IntervalExecutionRow>

    /**
     * The parentheses keep the camera filter on both branches. True if any row is EDGE-origin or
     * still ACCEPTED or PENDING_TIME.
     */
    @Query(
        "SELECT EXISTS(SELECT 1 FROM interval_execution WHERE cameraId=:cameraId " +
            "AND (commandOrigin='EDGE' OR status IN ('ACCEPTED','PENDING_TIME')))",
    )
    suspend fun filmedForAnotherDevice(cameraId: String): Boolean

    @Query(
        "SELECT * FROM interval_execution WHERE cameraId=:cameraId " +
            "AND cameraSessionId=:sessionId AND runId=:runId LIMIT 1",
    )
    suspend fun interval(
        cameraId: String,
        sessionId: String,
        runId: String,
    ): IntervalExecutionRow?

    @Query(
        """SELECT state.revision AS revision, state.rollbackGeneration AS rollbackGeneration,
       state.publicationRevision AS stateRevision,
       camera.publicationFlag AS cameraAuthority,
       interval.cameraOpenedAtMs AS openedAtMs,
       interval.windowOutcome AS windowOutcome
       FROM interval_execution interval
       JOIN camera_state state ON state.cameraId = interval.cameraId
       JOIN edge_cameras camera ON camera.cameraId = interval.cameraId
       WHERE interval.cameraId=:cameraId AND interval.cameraSessionId=:sessionId
         AND interval.runId=:runId LIMIT 1""",
    )
    /**
     * Inner joins mean it emits null unless the execution row, the camera_state row and the
     * edge_cameras row all exist. The column aliases must match the ScreenRunFacts property names.
     */
    fun observeScreenRun(
        cameraId: String,
        sessionId: String,
        runId: String,
    ): Flow<ScreenRunFacts?>

    /**
     * Emits null while the camera has no state row.
     */
    @Query("SELECT revision FROM camera_state WHERE cameraId=:cameraId LIMIT 1")
    fun observeRevision(cameraId: String): Flow<Long?>
}
