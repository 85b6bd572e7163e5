/*
 * Keeps this device's own session lifecycle as signed delivery intents in Room, and rebuilds and
 * validates a session record from the stored rows on every read. Each public operation runs in one
 * database transaction. It loads the current state and validates the proposed record against the
 * issuer key. An identical replay returns the stored record; otherwise the change is written
 * through the delivery ledger and the record is reloaded. A session must be opened before it can
 * be appended to or closed, and a closed session refuses new appends.
 */
package video.pose.app.interval

import androidx.room.withTransaction
import video.pose.core.interval.CloseSession
import video.pose.core.interval.IntervalCommandWire
import video.pose.core.interval.OpenSession
import video.pose.core.interval.RiderDeliveryIntent
import video.pose.core.interval.RiderSessionJournal
import video.pose.core.interval.RiderSessionRecord
import video.pose.core.interval.SessionIds

/** Rider-local publisher state. It records only signed intent and never proof outcome. */
internal class RoomRiderSessionJournal(
    private val db: PoseV2Database,
    ownerDeviceId: String,
    issuerPublicSpki: ByteArray,
) : RiderSessionJournal {
    private val ownerDeviceId: String = ownerDeviceId
    /**
     * Copied so later changes to the caller's array cannot alter the key used by every validate
     * call.
     */
    private val publicSpki: ByteArray = issuerPublicSpki.copyOf()
    private val ledger = RoomRiderDeliveryLedger(db)
    private val dao get() = db.riderDeliveryDao()

    override suspend fun read(sessionId: String): RiderSessionRecord? = db.withTransaction { load(sessionId) }

    internal suspend fun load(sessionId: String): RiderSessionRecord? {
        // Only sessions owned by this device may be loaded; any other id throws
        // IllegalArgumentException.
        require(SessionIds.ownerOf(sessionId) == ownerDeviceId)
        val intents = dao.lifecycle(sessionId).map { ledger.deliveryRow(it).intent }
        // Null means the session was never opened, and open, close and append branch on this.
        if (intents.isEmpty()) return null
        require(intents.size <= 22) { "invalid lifecycle batch size" }
        val opens = intents.filter { IntervalCommandWire.decode(it.proof.canonicalCommand) is OpenSession }
        val closes = intents.filter { IntervalCommandWire.decode(it.proof.canonicalCommand) is CloseSession }
        // Every stored intent must decode as either OpenSession or CloseSession, or the whole load
        // fails.
        require(opens.size + closes.size == intents.size) { "unexpected runless Rider intent" }
        return RiderSessionRecord(sessionId, ownerDeviceId, opens, closes).validate(publicSpki)
    }

    override suspend fun open(
        sessionId: String,
        signedOpenIntents: List<RiderDeliveryIntent>,
    ): RiderSessionRecord = db.withTransaction {
        val proposed = RiderSessionRecord(sessionId, ownerDeviceId, signedOpenIntents).validate(publicSpki)
        // Replaying the same OPEN batch returns the stored record without writing, while a
        // different batch throws.
        load(sessionId)?.let { existing ->
            require(existing.openIntents == signedOpenIntents) { "OPEN batch changed" }
            return@withTransaction existing
        }
        ledger.recordIntent(proposed.openIntents)
        requireNotNull(load(sessionId))
    }

    override suspend fun close(
        sessionId: String,
        signedCloseIntents: List<RiderDeliveryIntent>,
    ): RiderSessionRecord = db.withTransaction {
        val old = load(sessionId) ?: throw IllegalStateException("session_not_open")
        // The proposed record is validated before anything is written, so a rejected CLOSE leaves
        // the rows unchanged.
        val proposed = old.copy(closeIntents = signedCloseIntents).validate(publicSpki)
        require(proposed.closed)
        // A repeated close succeeds only with the identical batch.
        if (old.closed) {
            require(old.closeIntents == signedCloseIntents) { "CLOSE batch changed" }
            return@withTransaction old
        }
        ledger.recordIntent(signedCloseIntents)
        requireNotNull(load(sessionId))
    }

    override suspend fun append(
        sessionId: String,
        priorOpenIntents: List<RiderDeliveryIntent>,
        signedOpenIntent: RiderDeliveryIntent,
    ): RiderSessionRecord = db.withTransaction {
        val old = load(sessionId) ?: throw IllegalStateException("session_not_open")
        val proposed = RiderSessionRecord(
            sessionId,
            ownerDeviceId,
            priorOpenIntents + signedOpenIntent,
        ).validate(publicSpki)
        // This runs before the closed check, so retrying an append that was already applied still
        // succeeds after close.
        if (old.openIntents == proposed.openIntents) return@withTransaction old
        require(!old.closed) { "session_closed" }
        require(old.openIntents == priorOpenIntents) { "OPEN batch changed" }
        require(IntervalCommandWire.decode(signedOpenIntent.proof.canonicalCommand) is OpenSession)
        ledger.appendOpen(signedOpenIntent)
        requireNotNull(load(sessionId)).also {
            // After the write, the open order must equal the prior intents followed by the new
            // one.
            require(it.openIntents == proposed.openIntents) { "OPEN order changed" }
        }
    }

    override suspend fun sessionsAfter(afterSessionId: String?, limit: Int): List<RiderSessionRecord> =
        db.withTransaction {
            require(limit in 1..128)
            dao.sessionsAfter(afterSessionId.orEmpty(), ownerDeviceId, limit).map { id ->
                require(SessionIds.ownerOf(id) == ownerDeviceId) { "invalid stored session identity" }
                requireNotNull(load(id))
            }
        }
}
