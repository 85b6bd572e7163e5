/*
 * Keeps a Room-backed ledger of signed interval commands, one row per session, run id, command id
 * and target camera, where a null run id is stored as an empty string. recordIntent checks the
 * OPEN/CLOSE batches of each session against the stored rows and then inserts every intent inside
 * one transaction. Inserts are idempotent when the proof matches. Rows start PENDING and the mark
 * methods move them to accepted or rejected. Read methods turn stored rows back into
 * RiderDeliveryRow through deliveryRow and cap each page at 128 rows.
 */
package video.pose.app.interval

import androidx.room.withTransaction
import video.pose.core.interval.CloseSession
import video.pose.core.interval.IntervalCommandKey
import video.pose.core.interval.IntervalCommandWire
import video.pose.core.interval.IntervalIssuerProof
import video.pose.core.interval.OpenSession
import video.pose.core.interval.RiderDeliveryIntent
import video.pose.core.interval.RiderDeliveryLedger
import video.pose.core.interval.RiderDeliveryRow
import video.pose.core.interval.RiderDeliveryState

internal class RoomRiderDeliveryLedger(private val db: PoseV2Database) : RiderDeliveryLedger {
    private fun dao() = db.riderDeliveryDao()
    override suspend fun recordIntent(intents: Collection<RiderDeliveryIntent>) {
        // The checks and the inserts share one transaction, so a failed require throws and rolls
        // back the whole batch, and no intent from it is written.
        db.withTransaction {
            // Session lifecycle intents (no run id) are checked against the stored OPEN/CLOSE rows first.
            val rows = intents.filter { it.commandKey.runId == null }
            rows.groupBy { it.commandKey.sessionId }.forEach { (sessionId, valueRows) ->
                val storedRows = dao().lifecycle(sessionId).map { deliveryRow(it).intent }
                val valueOpens = valueRows.filter {
                    IntervalCommandWire.decode(it.proof.canonicalCommand) is OpenSession
                }
                val valueCloses = valueRows.filter {
                    IntervalCommandWire.decode(it.proof.canonicalCommand) is CloseSession
                }
                val storedOpens = storedRows.filter {
                    IntervalCommandWire.decode(it.proof.canonicalCommand) is OpenSession
                }
                val storedCloses = storedRows.filter {
                    IntervalCommandWire.decode(it.proof.canonicalCommand) is CloseSession
                }
                if (valueOpens.isNotEmpty()) {
                    // At most 11 OPEN intents are allowed, each to a different camera; two opens
                    // to one camera fail here.
                    require(valueOpens.size in 1..11 &&
                        valueOpens.map { it.targetCameraId }.distinct().size == valueOpens.size)
                    if (storedOpens.isNotEmpty()) {
                        // A replayed OPEN may only repeat stored opens. With stored opens to A and
                        // B, a batch of A passes, but A plus C fails.
                        require(storedOpens.containsAll(valueOpens)) { "OPEN batch changed" }
                    } else {
                        // A stored CLOSE with no stored OPEN means the session history is
                        // inconsistent, so a first OPEN is refused.
                        require(storedCloses.isEmpty()) { "CLOSE without OPEN" }
                    }
                }
                if (valueCloses.isNotEmpty()) {
                    require(storedOpens.isNotEmpty()) { "session_not_open" }
                    // CLOSE must target exactly the opened cameras. With stored opens to A and B,
                    // closes to A and B pass, closes to A alone fail on size, and closes to A and
                    // A fail on the set check.
                    require(valueCloses.size == storedOpens.size &&
                        valueCloses.map { it.targetCameraId }.toSet() ==
                            storedOpens.map { it.targetCameraId }.toSet())
                    if (storedCloses.isNotEmpty()) {
                        // A repeated CLOSE batch must equal the stored list, element by element in
                        // order.
                        require(storedCloses == valueCloses) { "CLOSE batch changed" }
                    }
                }
            }
            // Intents that carry a run id skip the lifecycle checks above and only go through the
            // duplicate check in insert.
            intents.forEach { insert(it) }
        }
    }

    /**
     * Adds one OPEN without the batch checks in recordIntent; the caller must already hold a
     * database transaction.
     */
    internal suspend fun appendOpen(intent: RiderDeliveryIntent) {
        require(intent.commandKey.runId == null &&
            IntervalCommandWire.decode(intent.proof.canonicalCommand) is OpenSession)
        check(db.inTransaction())
        insert(intent)
    }

    /**
     * A second insert with the same key and the same proof does nothing; a different proof for
     * that key throws instead of overwriting.
     */
    private suspend fun insert(intent: RiderDeliveryIntent) {
        val key = intent.commandKey
        // An empty string stands for a missing run id, so session lifecycle rows share one lookup
        // key with run rows; deliveryRow turns it back into null.
        val runId = key.runId.orEmpty()
        val existing = dao().find(
            key.sessionId,
            runId,
            key.commandId,
            intent.targetCameraId,
        )
        if (existing != null) {
            require(
                existing.canonicalCommand == intent.proof.canonicalCommand &&
                    existing.signatureBase64 == intent.proof.signatureBase64
            ) { "a different proof for an existing delivery row" }
            return
        }
        // New rows always start PENDING; only the mark methods change the state.
        dao().insert(RiderDeliveryLedgerRow(
            sessionId = key.sessionId,
            runId = runId,
            commandId = key.commandId,
            targetCameraId = intent.targetCameraId,
            canonicalCommand = intent.proof.canonicalCommand,
            signatureBase64 = intent.proof.signatureBase64,
            state = STATE_PENDING,
        ))
    }

    /**
     * Returns true only when the DAO reports exactly one updated row; zero updated rows, for
     * example when no row matches, gives false.
     */
    override suspend fun markBackendAccepted(
        commandKey: IntervalCommandKey,
        targetCameraId: String,
        sequence: Long,
    ): Boolean = dao().markAccepted(
        commandKey.sessionId,
        commandKey.runId.orEmpty(),
        commandKey.commandId,
        targetCameraId,
        sequence,
    ) == 1

    /**
     * A missing row and a row in any other state both give false.
     */
    override suspend fun backendAccepted(
        commandKey: IntervalCommandKey,
        targetCameraId: String,
    ): Boolean = dao().find(
        commandKey.sessionId,
        commandKey.runId.orEmpty(),
        commandKey.commandId,
        targetCameraId,
    )?.state == STATE_ACCEPTED

    override suspend fun markBackendRejected(
        commandKey: IntervalCommandKey,
        targetCameraId: String,
        status: Int,
        code: String?,
    ): Boolean = dao().markRejected(
        commandKey.sessionId,
        commandKey.runId.orEmpty(),
        commandKey.commandId,
        targetCameraId,
        status,
        code,
    ) == 1

    /**
     * Pages start after the given ordinal and hold 1 to 128 rows; a negative ordinal or a limit of
     * 0 throws.
     */
    override suspend fun unaccepted(afterOrdinal: Long, limit: Int): List<RiderDeliveryRow> {
        require(afterOrdinal >= 0L && limit in 1..128)
        return dao().unaccepted(afterOrdinal, limit).map { deliveryRow(it) }
    }

    override suspend fun all(afterOrdinal: Long, limit: Int): List<RiderDeliveryRow> {
        require(afterOrdinal >= 0L && limit in 1..128)
        return dao().all(afterOrdinal, limit).map { deliveryRow(it) }
    }

    /**
     * Paging backwards needs a positive upper ordinal, since it reads rows before it.
     */
    override suspend fun newest(beforeOrdinal: Long, limit: Int): List<RiderDeliveryRow> {
        require(beforeOrdinal >= 1L && limit in 1..128)
        return dao().newest(beforeOrdinal, limit).map { deliveryRow(it) }
    }

    /**
     * Returns null when no row exists; valueOf throws if the stored state string has no matching
     * enum constant.
     */
    override suspend fun state(
        commandKey: IntervalCommandKey,
        targetCameraId: String,
    ): RiderDeliveryState? = dao()
        .find(
            commandKey.sessionId,
            commandKey.runId.orEmpty(),
            commandKey.commandId,
            targetCameraId,
        )
        ?.let { RiderDeliveryState.valueOf(it.state) }

    override suspend fun session(sessionId: String): List<Pair<RiderDeliveryRow, RiderDeliveryState>> =
        dao().session(sessionId).map { deliveryRow(it) to RiderDeliveryState.valueOf(it.state) }

    override suspend fun newestSafety(limit: Int, unacceptedOnly: Boolean): List<RiderDeliveryRow> {
        require(limit in 1..128)
        return dao().newestSafety(limit, unacceptedOnly).map { deliveryRow(it) }
    }

    override suspend fun pendingToward(camera: String): List<RiderDeliveryRow> =
        dao().pendingRowsToward(camera).map { deliveryRow(it) }

    /**
     * True only for a rejected row whose stored code is access_withdrawn; other rejections and
     * missing rows give false.
     */
    override suspend fun withdrawn(commandKey: IntervalCommandKey, targetCameraId: String): Boolean {
        val row = dao().find(
            commandKey.sessionId,
            commandKey.runId.orEmpty(),
            commandKey.commandId,
            targetCameraId,
        )
        return row?.state == "REJECTED" && row?.rejectedCode == "access_withdrawn"
    }

    /**
     * Fails on any state outside the three known strings. Turns the stored empty run id back into
     * null, the reverse of insert.
     */
    internal fun deliveryRow(row: RiderDeliveryLedgerRow): RiderDeliveryRow {
        require(row.state in setOf(STATE_PENDING, STATE_ACCEPTED, "REJECTED"))
        return RiderDeliveryRow(
            ordinal = row.ordinal,
            intent = RiderDeliveryIntent(
                commandKey = IntervalCommandKey(row.sessionId, row.runId.ifEmpty { null }, row.commandId),
                targetCameraId = row.targetCameraId,
                proof = IntervalIssuerProof(row.canonicalCommand, row.signatureBase64),
            ),
        )
    }

    companion object {
        private const val STATE_PENDING = "PENDING"
        private const val STATE_ACCEPTED = "ACCEPTED"
    }
}
