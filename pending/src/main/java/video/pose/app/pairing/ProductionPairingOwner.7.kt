package video.pose.app.pairing

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.app.interval.PoseV2Database
import video.pose.app.interval.TrustedPeerRow
import video.pose.core.pairing.PairingV2Qr
import video.pose.core.pairing.PairingV2Wire

class ProductionPairingOwner internal constructor(
    internal val db: PoseV2Database,
    private val offers: MembershipOffersSource,
    private val revocationAllowed: () -> Boolean = { true },
    private val unresolvedWith: suspend (String) -> Boolean? = { null },
    private val diagnostics: (String, Map<String, String>) -> Unit = { _, _ -> },
    private val withdrawals: IssuerWithdrawals,
    private val settlement: PairingSettlement,
) {

    // Serializes every settle so settlement advances and revocations never interleave.
    private val settling = Mutex()

    // Peer device id -> last reason its retirement is still waiting.
    private val waitingFor = ConcurrentHashMap<String, String>()

    /// Retires a peer only once withdrawals are settled, a settlement certificate exists, no run is
    /// unresolved and revocation is allowed; otherwise records why it is still waiting.
    private suspend fun settleAndRevoke(row: TrustedPeerRow): Boolean = settling.withLock {
        val peer = row.peerDeviceId
        val reason = if (!withdrawals.settled(peer)) {
            "withdrawal_pending"
        } else {
            val certificate = settlement.advance(peer, row.exchangeId)
            // unresolvedWith is asked only once a certificate exists; with no certificate this
            // stays null and settlement_owed wins because it is checked first.
            val unresolved = certificate?.let { unresolvedWith(peer) }
            when {
                certificate == null -> "settlement_owed"
                unresolved == true -> "run_unresolved"
                // A null answer, which the default lambda always gives, means the scan has not
                // finished, so with defaults a peer never reaches revocation.
                unresolved == null -> "rider_scan_pending"
                !revocationAllowed() -> "in_use"
                else -> return@withLock finalRevoke(peer, row.exchangeId, certificate).also { waitingFor.remove(peer) }
            }
        }
        // Only report a waiting reason when it changes.
        if (waitingFor.put(peer, reason) != reason) {
            diagnostics(
                "pairing_retirement_waiting",
                mapOf("peer" to peer, "exchange" to row.exchangeId, "reason" to reason),
            )
        }
        false
    }

    internal suspend fun settle(peer: String, exchange: String): Boolean {
        // Only a row already marked retired for this exact exchange is settled; anything else
        // returns false without touching withdrawals or settlement.
        val row = db.trustedPeerDao().transportPeer(peer)
            ?.takeIf { it.exchangeId == exchange && it.retiredAt != null }
            ?: return false
        return settleAndRevoke(row)
    }

    suspend fun offerQr(exchangeId: String): PairingV2Qr? =
        offers.snapshot().offer(exchangeId)?.let { PairingV2Wire.parseQr(it.qr) }

    private fun offerCurrent(exchangeId: String): Boolean {
        val offers = this.offers.snapshot()
        // An unknown snapshot counts as not current, even if it lists the exchange.
        return offers.known && exchangeId in offers.exchanges
    }
}
