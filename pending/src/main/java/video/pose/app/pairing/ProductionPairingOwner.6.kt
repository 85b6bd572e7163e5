package video.pose.app.pairing

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import video.pose.app.interval.PairingReconcileCursorRow
import video.pose.app.interval.PoseV2Database
import video.pose.app.interval.RetireReason
import video.pose.app.interval.RoomPairingScannerIntentStore
import video.pose.app.interval.RoomPairingV2Scanner
import video.pose.core.pairing.PairingV2Identity
import video.pose.core.pairing.PairingV2Role

class ProductionPairingOwner(
    private val db: PoseV2Database,
    private val identity: PairingV2Identity,
    private val scanner: RoomPairingV2Scanner,
    private val intents: RoomPairingScannerIntentStore,
    private val withdrawals: IssuerWithdrawals,
    private val diagnostics: (String, Map<String, String>) -> Unit = { _, _ -> },
    private val offers: MembershipOffersSource = NoMembershipOffers
) {
    @Volatile
    private var mounted = false

    /**
     * One reconcile page: retires peers whose offers are gone, settles retired peers,
     * prunes scanner intents without an offer, stores the reconcile cursor and starts
     * scanners for offers that have neither a peer nor a revocation.
     */
    internal suspend fun membershipStep() {
        val owner = identity.deviceId
        if (!mounted) {
            (offers as? RoomMembershipOffers)?.load()
            // This is set only after load returns, so a failed load is retried on the next step.
            mounted = true
        }
        withdrawals.replay()
        val snapshot = offers.snapshot()
        val peers = db.trustedPeerDao()
        val previousCursor = db.channelDao().cursor(owner)
        val activePage = peers.transportPage(
            previousCursor?.peerCursor.orEmpty(),
            MEMBERSHIP_PAGE_LIMIT
        )
        activePage.forEach { trusted ->
            coroutineContext.ensureActive()
            if (
                snapshot.known &&
                trusted.retiredAt == null &&
                trusted.exchangeId !in snapshot.exchanges
            ) {
                retire(
                    trusted.peerDeviceId,
                    expectedExchange = trusted.exchangeId,
                    reason = RetireReason.OFFER_GONE
                )
            }
        }
        activePage.forEach { summary ->
            coroutineContext.ensureActive()
            val trusted = peers.transportPeer(summary.peerDeviceId) ?: return@forEach
            // The page row may be stale after the retire loop above, so the peer is re-read and
            // settled only if it is still on the same exchange and now retired.
            if (trusted.exchangeId == summary.exchangeId && trusted.retiredAt != null) {
                settleAndRevoke(trusted)
            }
        }
        val previousIntentCursor = previousCursor?.intentCursor.orEmpty()
        val nextIntentCursor = if (snapshot.known) {
            val intentPage = intents.pendingPage(previousIntentCursor, MEMBERSHIP_PAGE_LIMIT)
            intentPage.forEach { intent ->
                if (intent.exchangeId !in snapshot.exchanges) {
                    peers.deletePendingScannerIntent(intent.requestId)
                }
            }
            // A short page means the end was reached, so the cursor wraps to the start. A full
            // page resumes after its last request id.
            if (intentPage.size < MEMBERSHIP_PAGE_LIMIT) "" else intentPage.last().requestId
        } else {
            previousIntentCursor
        }
        val previousOffer = previousCursor?.offerCursor.orEmpty()
        val advancedCursor = PairingReconcileCursorRow(
            issuerFingerprint = owner,
            peerCursor = if (activePage.size < MEMBERSHIP_PAGE_LIMIT) {
                ""
            } else {
                activePage.last().peerDeviceId
            },
            intentCursor = nextIntentCursor,
            offerCursor = previousOffer
        )
        // This is stored with the old offer cursor, so if scanner starts are cancelled the same
        // offers are tried again on the next step.
        db.channelDao().upsertCursor(advancedCursor)
        // With an unknown snapshot no peer is retired and no intent is pruned. Scanners also start
        // only from a known offer list.
        if (!snapshot.known) return
        val activeOffers = snapshot.offers.filter { it.exchangeId > previousOffer }
            .sortedBy(ManagedOffer::exchangeId)
            .take(MEMBERSHIP_PAGE_LIMIT)
        activeOffers.forEach { offer ->
            coroutineContext.ensureActive()
            if (offer.host) return@forEach
            // Only offers without a trusted peer and without a revocation get a scanner.
            if (peers.transportPeer(offer.peer) != null) return@forEach
            if (db.pairingRevocationDao().byExchange(offer.peer, offer.exchangeId) != null) return@forEach
            try {
                scanner.start(offer.qr, PairingV2Role.RIDER)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                diagnostics(
                    "pairing_offer_start_failed",
                    mapOf(
                        "peer" to offer.peer,
                        "exchange" to offer.exchangeId,
                        "error" to error::class.java.simpleName
                    )
                )
            }
        }
        val finalPairingV2Cursor = advancedCursor.copy(
            offerCursor = if (activeOffers.size < MEMBERSHIP_PAGE_LIMIT) {
                ""
            } else {
                activeOffers.last().exchangeId
            }
        )
        db.channelDao().upsertCursor(finalPairingV2Cursor)
    }

}

/**
 * This is the page size for peers, intents and offers. For example, 70 offers take three steps of
 * 32, 32 and 6, then the offer cursor wraps.
 */
private const val MEMBERSHIP_PAGE_LIMIT = 32
