package video.pose.app.pairing

import androidx.room.withTransaction
import kotlinx.coroutines.flow.MutableStateFlow
import video.pose.app.interval.PoseV2Database

class ProductionPairingOwner(
    private val db: PoseV2Database,
) {
    // Paging cursors for the peer and revocation scans; each resets to "" once a short page is read.
    private var peersAfter = ""
    private var revocationsAfter = ""
    private val progressLock = Any()
    private val mutableProgress = MutableStateFlow<Map<String, PeerProgress>>(emptyMap())

    private suspend fun publishCurrent(
        peer: String, status: Internet, expectedExchange: String? = null,
    ) = db.withTransaction {
        // Skips publishing when the peer's exchange changed after the page was read, so stale rows
        // never overwrite newer progress.
        db.trustedPeerDao().transportPeer(peer)?.let { current ->
            if (expectedExchange == null || expectedExchange == current.exchangeId) publish(
                PeerProgress(peer, current.exchangeId, true, status, retired = current.retiredAt != null)
            )
        }
    }

    private suspend fun refreshLocalProgress(status: Internet) {
        val peerRows = db.trustedPeerDao().transportPage(peersAfter, 32)
            for (row in peerRows) publishCurrent(row.peerDeviceId, status, row.exchangeId)
            peersAfter = if (peerRows.size == 32) peerRows.last().peerDeviceId else ""
            val pending = db.pairingRevocationDao().pendingPeers(revocationsAfter, 32)
            for (peer in pending) db.withTransaction {
                db.trustedPeerDao().byId(peer)?.let { current ->
                    publish(
                        PeerProgress(
                            peer, current.exchangeId, current.revokedAt == null,
                            status,
                        )
                    )
                }
            }
            revocationsAfter = if (pending.size == 32) pending.last() else ""
    }

    private suspend fun publishRevoked(
        peer: String, exchange: String, status: Internet, hookFailed: Boolean = false,
    ) {
        db.withTransaction {
            val current = db.trustedPeerDao().byId(peer) ?: return@withTransaction
            // Publishes only while the row still holds this exchange and is revoked.
            if (current.exchangeId == exchange && current.revokedAt != null) publish(
                PeerProgress(peer, exchange, false, status, hookFailed)
            )
        }
    }

    private fun publish(value: PeerProgress) {
        // The read, copy and write must happen as one step, or concurrent publishes would drop
        // each other's updates.
        synchronized(progressLock) {
            val next = LinkedHashMap(mutableProgress.value)
            // Removing before reinserting moves the peer to the end of insertion order, so the
            // first key is always the least recently published.
            next.remove(value.peer)
            next[value.peer] = value
            // Caps the map at 128 peers by evicting the least recently published.
            while (next.size > 128) next.remove(next.keys.first())
            mutableProgress.value = next
        }
    }

    enum class Internet { WAITING_CREDENTIAL, WAITING_PROOF, OWN_PROOF_ACCEPTED, READY, REVOKING, REVOKED, UNKNOWN }

}
