package video.pose.app.pairing

import androidx.room.withTransaction
import java.io.IOException
import video.pose.app.interval.PairingRevocationRow
import video.pose.app.interval.PoseV2Database
import video.pose.app.interval.RetireReason
import video.pose.app.interval.TrustedPeerRow
import video.pose.core.internet.InternetEnvelopes
import video.pose.core.pairing.PairingV2Identity
import video.pose.core.util.fromBase64

class ProductionPairingOwner(
    internal val db: PoseV2Database,
    private val identity: PairingV2Identity,
    private val proofs: PairingProofPort,
    private val unwrap: (String) -> String
) {
    enum class Internet {
        WAITING_CREDENTIAL,
        WAITING_PROOF,
        OWN_PROOF_ACCEPTED,
        READY,
        REVOKING,
        REVOKED,
        UNKNOWN
    }

    @Throws(IOException::class)
    internal suspend fun publishProof(observed: TrustedPeerRow) {
        // Claim the peer only while it still matches the observed exchange and no revocation is pending.
        val target = db.withTransaction {
            val peers = db.trustedPeerDao()
            peers.newWorkPeer(observed.peerDeviceId)
                ?.takeIf { current ->
                    current.exchangeId == observed.exchangeId &&
                        current.ltkWrapped == observed.ltkWrapped &&
                        db.pairingRevocationDao().pendingForPeer(current.peerDeviceId, 1).isEmpty()
                }?.also { current ->
                    peers.updatePeer(current.copy(workPeer = true))
                }
        } ?: return
        val paired = try {
            proofs.put(target.peerDeviceId, proof(target))
        } catch (_: PairingProofRevokedException) {
            // A tombstoned proof retires this exchange and publishes nothing.
            retire(target.peerDeviceId, target.exchangeId, RetireReason.PROOF_TOMBSTONED)
            return
        }
        // The put ran outside any transaction, so the row is read again; a changed exchange or key
        // means this proof no longer matches the peer.
        val accepted = db.withTransaction {
            val peers = db.trustedPeerDao()
            val current = peers.transportPeer(target.peerDeviceId)?.takeIf { row ->
                row.exchangeId == target.exchangeId && row.ltkWrapped == target.ltkWrapped
            }
            if (current == null) {
                // The put has finished, so a revocation for this exchange no longer has a put
                // pending.
                db.pairingRevocationDao().byExchange(target.peerDeviceId, target.exchangeId)
                    ?.takeIf(PairingRevocationRow::putPending)
                    ?.let { pending -> db.pairingRevocationDao().update(pending.copy(putPending = false)) }
                return@withTransaction false
            }
            peers.updatePeer(current.copy(workPeer = false))
            // A row retired during the put still loses its workPeer claim but publishes nothing.
            current.retiredAt == null
        }
        if (!accepted) return
        // A true result from put means READY; otherwise only this side's proof counts as accepted.
        publishCurrent(target.peerDeviceId, if (paired) Internet.READY else Internet.OWN_PROOF_ACCEPTED, target.exchangeId)
    }

    /**
     * The proof binds the unwrapped long-term key to both device ids, own id first.
     */
    private fun proof(row: TrustedPeerRow): String =
        InternetEnvelopes.pairingProof(
            fromBase64(unwrap(row.ltkWrapped)),
            identity.deviceId,
            row.peerDeviceId
        )
}
