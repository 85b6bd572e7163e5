package video.pose.app.pairing

import androidx.room.withTransaction
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.StateFlow
import video.pose.app.interval.PoseV2Database
import video.pose.app.interval.RetireReason

class ProductionPairingOwner internal constructor(
    internal val db: PoseV2Database,
    private val nowEpochMs: () -> Long,
    private val republish: suspend () -> Unit,
    private val diagnostics: (String, Map<String, String>) -> Unit,
    private val withdrawals: IssuerWithdrawals,
    private val progress: StateFlow<Map<String, PeerProgress>>,
) {
    enum class Internet {
        WAITING_CREDENTIAL, WAITING_PROOF, OWN_PROOF_ACCEPTED, READY, REVOKING, REVOKED, UNKNOWN
    }

    // Retires the peer's trust row if it still belongs to the expected exchange. Returns false when
    // no matching row exists, true otherwise (including when the row was already retired).
    suspend fun retire(
        peer: String,
        expectedExchange: String,
        reason: RetireReason,
    ): Boolean {
        val retired =
            db.withTransaction {
                val dao = db.trustedPeerDao()
                val row = dao.transportPeer(peer) ?: return@withTransaction null
                if (row.exchangeId != expectedExchange) return@withTransaction null
                val tombstone = reason == RetireReason.PROOF_TOMBSTONED
                // An already-retired row can still be upgraded to tombstoned, but yields false so
                // nothing is republished.
                if (row.retiredAt != null) {
                    if (tombstone) {
                        dao.markProofTombstoned(peer, expectedExchange)
                    }
                    false
                } else {
                    val n = nowEpochMs()
                    // Exactly one row must change; otherwise the check throws and the transaction
                    // rolls back, withdrawal bump included.
                    check(dao.retireExact(peer, expectedExchange, n, reason.wire, tombstone) == 1)
                    db.channelDao().bumpWithdrawal(identity.deviceId, peer)
                    true
                }
            } ?: return false
        // Republish, withdrawals and diagnostics run only for a fresh retirement.
        if (!retired) {
            return true
        }
        try {
            republish()
        } catch (cancel: CancellationException) {
            // Cancellation is rethrown so the generic catch below cannot swallow it.
            throw cancel
        } catch (e: Exception) {
            // A failed republish does not undo the retirement.
        }
        // A peer with no tracked progress falls back to the initial state.
        val internet = progress.value[peer]?.internet ?: initialInternet()
        publishCurrent(peer, internet, expectedExchange)
        withdrawals.apply(peer)
        diagnostics("pairing_retired", mapOf("peer" to peer, "reason" to reason.wire))
        return true
    }

}
