package video.pose.app.pairing

import java.io.IOException
import javax.inject.Singleton
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import video.pose.app.interval.PoseV2Database
import video.pose.app.interval.RoomPairingScannerIntentStore

@Singleton
class ProductionPairingOwner(
    private val db: PoseV2Database,
    private val proofs: PairingProofPort,
    private val workers: DeferredWorkPort,
    private val issuer: ProductionV1Issuer,
    private val offers: MembershipOffersSource,
    private val withdrawals: IssuerWithdrawals,
    private val localDeviceId: String,
    private val unwrap: (String) -> String,
    private val wrap: (String) -> String,
    private val nowEpochMs: () -> Long,
    private val intents: RoomPairingScannerIntentStore,
) : PairingOwner {
    enum class Internet { WAITING_CREDENTIAL, WAITING_PROOF, OWN_PROOF_ACCEPTED, READY, REVOKING, REVOKED, UNKNOWN }

    data class PeerProgress(
        val peer: String,
        val internet: Internet,
        val ready: Boolean,
        val ownProof: Internet,
        val ownProofAccepted: Boolean,
        val issuerClaims: Int,
        val peerMail: Int,
        val revoking: Boolean,
        val retransmitsThisHour: Int,
        val disconnectedDays: Int,
    )

    private val pendingProofRecovery = mutableMapOf<String, MutableMap<String, String>>()
    private val acceptedOwnProofState = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    private val claimRotation = Mutex()
    private val liveTransmitters = mutableSetOf<String>()
    private val progress: StateFlow<Map<String, PeerProgress>> = MutableStateFlow(emptyMap())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    suspend fun unsettled(): Boolean {
        /**
         * Each check asks for one row only, because existence is all that matters.
         */
        if (intents.pendingPage(after = "", limit = 1).isNotEmpty()) return true
        if (db.pairingRevocationDao().pendingPeers(after = "", limit = 1).isNotEmpty()) return true
        if (db.trustedPeerDao().retiringPage(after = "", limit = 1).isNotEmpty()) return true
        if (withdrawals.anyPending()) return true
        val snapshot = offers.snapshot()
        /**
         * An unknown snapshot cannot show that an exchange is missing, so this check is skipped.
         */
        if (snapshot.known) {
            if (db.trustedPeerDao().newWorkPeers().any { it.exchangeId !in snapshot.exchanges }) return true
        }
        // An offer with neither a transport peer nor a revocation marker is still open work.
        for (offer in snapshot.offers) {
            if (
                db.trustedPeerDao().transportPeer(offer.peer) == null &&
                    db.pairingRevocationDao().byExchange(offer.peer, offer.exchangeId) == null
            ) {
                return true
            }
        }
        var after = ""
        do {
            val page = db.trustedPeerDao().newWorkPage(after, 32)
            // A peer with no entry in progress counts as not READY, so it keeps the owner
            // unsettled.
            if (page.any { progress.value[it.peerDeviceId]?.internet != Internet.READY }) return true
            // A page shorter than 32 is the last one. Otherwise the walk resumes after the last
            // peerDeviceId seen.
            if (page.size < 32) return false
            after = page.last().peerDeviceId
        } while (true)
    }

    @Throws(IOException::class)
    private suspend fun recoverRevocations(peer: String): Boolean {
        var settled = true
        val dao = db.pairingRevocationDao()
        for (marker in dao.pendingForPeer(peer, 32)) {
            // Cancellation is checked between markers, so a marker is never left half processed by
            // it.
            coroutineContext.ensureActive()
            val proof = unwrap(marker.proofWrapped)
            val current = if (marker.putPending) {
                try {
                    proofs.put(peer, proof)
                } catch (_: PairingProofRevokedException) { }
                // The cleared putPending flag is stored before the delete, so if the delete
                // throws, a retry skips the put. A revoked proof counts as already put.
                marker.copy(putPending = false).also { dao.update(it) }
            } else marker
            proofs.delete(peer, proof, current.exchangeId)
            dao.update(
                current.copy(putPending = false, lastAttempt = nowEpochMs()),
            )
            publishRevoked(peer, current.exchangeId, Internet.REVOKED)
        }
        // Each call handles at most 32 markers. Any marker still pending afterwards means this
        // peer is not settled yet.
        if (dao.pendingForPeer(peer, 1).isNotEmpty()) settled = false
        return settled
    }
}
