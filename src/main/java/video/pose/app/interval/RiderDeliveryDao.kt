package video.pose.app.interval

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RiderDeliveryDao {
    /**
     * The four matched columns form the unique index, so at most one row can come back.
     */
    @Query(
        "SELECT * FROM rider_delivery_ledger WHERE " +
            "sessionId = :sessionId AND runId = :runId AND commandId = :commandId AND targetCameraId = :targetCameraId",
    )
    suspend fun find(
        sessionId: String,
        runId: String,
        commandId: String,
        targetCameraId: String,
    ): RiderDeliveryLedgerRow?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(row: RiderDeliveryLedgerRow): Long

    @Query(
        "UPDATE rider_delivery_ledger SET " +
            "state = 'ROBOT_ACCEPTED', acceptedSequence = :sequence, rejectedStatus = NULL, " +
            "rejectedCode = NULL WHERE sessionId = :sessionId AND runId = :runId AND " +
            "commandId = :commandId AND targetCameraId = :targetCameraId AND state IN ('PENDING','PACKET_SENT')",
    )
    /**
     * Returns 0 when no row matches or the row is already settled. An already-rejected row is
     * never flipped to accepted.
     */
    suspend fun markAccepted(
        sessionId: String,
        runId: String,
        commandId: String,
        targetCameraId: String,
        sequence: Long,
    ): Int

    @Query(
        "UPDATE rider_delivery_ledger SET state = 'ROBOT_REJECTED', rejectedStatus = :status, " +
            "rejectedCode = :code WHERE sessionId = :sessionId AND runId = :runId AND " +
            "commandId = :commandId AND targetCameraId = :targetCameraId AND state IN ('PENDING','PACKET_SENT')",
    )
    /**
     * Leaves acceptedSequence as it is. The code may be null, and that null is stored as given.
     */
    suspend fun markRejected(
        sessionId: String,
        runId: String,
        commandId: String,
        targetCameraId: String,
        status: Int,
        code: String?,
    ): Int

    @Query("SELECT * FROM rider_delivery_ledger WHERE ordinal > :afterOrdinal ORDER BY ordinal ASC LIMIT :limit")
    suspend fun all(afterOrdinal: Long, limit: Int): List<RiderDeliveryLedgerRow>

    @Query("SELECT * FROM rider_delivery_ledger WHERE sessionId = :sessionId ORDER BY ordinal")
    suspend fun session(sessionId: String): List<RiderDeliveryLedgerRow>

    /**
     * Rejected rows count as unaccepted here, alongside rows that are still pending or sent.
     */
    @Query(
        "SELECT * FROM rider_delivery_ledger " +
            "WHERE state != 'ROBOT_ACCEPTED' AND ordinal > :afterOrdinal ORDER BY ordinal ASC LIMIT :limit",
    )
    suspend fun unaccepted(afterOrdinal: Long, limit: Int): List<RiderDeliveryLedgerRow>

    /** Newest-first delivery rows; `unacceptedOnly` leaves out robot-accepted rows. */
    @Query(
        "SELECT * FROM rider_delivery_ledger WHERE (:unacceptedOnly = 0 OR state != 'ROBOT_ACCEPTED') " +
            "ORDER BY ordinal DESC LIMIT :limit",
    )
    /**
     * Room binds the Boolean as 0 or 1, so false makes the first test true and turns the state
     * filter off.
     */
    suspend fun newestSafety(limit: Int, unacceptedOnly: Boolean): List<RiderDeliveryLedgerRow>

    /**
     * Pages backward. Start with Long.MAX_VALUE, then pass the smallest ordinal of the previous
     * page.
     */
    @Query("SELECT * FROM rider_delivery_ledger WHERE ordinal < :beforeOrdinal ORDER BY ordinal DESC LIMIT :limit")
    suspend fun newest(beforeOrdinal: Long, limit: Int): List<RiderDeliveryLedgerRow>

    /**
     * The join keeps only sessions whose plan belongs to the given device. DISTINCT collapses the
     * many delivery rows of one session, and the cursor follows the text order of sessionId.
     */
    @Query(
        "SELECT DISTINCT d.sessionId FROM rider_delivery_ledger d " +
            "JOIN rider_plans p ON p.sessionId = d.sessionId AND p.runId = d.runId " +
            "WHERE d.sessionId > :afterSessionId AND p.riderDeviceId = :ownerDeviceId " +
            "ORDER BY d.sessionId LIMIT :limit",
    )
    suspend fun sessionsAfter(afterSessionId: String, ownerDeviceId: String, limit: Int): List<String>

    /**
     * Tests only PENDING, whereas pendingRowsToward also returns PACKET_SENT rows.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM rider_delivery_ledger WHERE targetCameraId = :camera AND state = 'PENDING')")
    suspend fun pendingToward(camera: String): Boolean

    @Query(
        "SELECT * FROM rider_delivery_ledger " +
            "WHERE state IN ('PENDING', 'PACKET_SENT') AND targetCameraId = :camera ORDER BY ordinal",
    )
    suspend fun pendingRowsToward(camera: String): List<RiderDeliveryLedgerRow>

    /**
     * Room re-emits this count whenever the ledger table changes.
     */
    @Query("SELECT COUNT(*) FROM rider_delivery_ledger")
    fun rowCount(): Flow<Int>

    /** At most two open (pending or sent) delivery rows of the session. */
    @Query("SELECT * FROM rider_delivery_ledger WHERE sessionId = :sessionId AND state IN ('PENDING', 'PACKET_SENT') LIMIT 2")
    suspend fun lifecycle(sessionId: String): List<RiderDeliveryLedgerRow>
}
