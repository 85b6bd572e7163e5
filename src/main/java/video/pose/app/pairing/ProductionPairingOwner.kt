/*
 * Coordinates device pairing for one owner device: showing and admitting host QR codes, scanning
 * codes and storing completions, retiring and finally revoking trusted peers, and reconciling
 * local trust with the membership offers page by page. The Room tables for trusted peers, scanner
 * intents, revocation markers, withdrawals and reconcile cursors are the shared state, and the
 * host, scanner, mailbox bridge, withdrawals and settlement helpers all read and write them. A
 * peer moves from trusted to retired (by `retire`), then to revoked (by `finalRevoke` through
 * `settleAndRevoke`), and finally to settled (by `recoverRevocations` once the remote proof is
 * deleted). Each change is pushed to a capped `progress` flow keyed by peer. Mutexes serialise
 * scanner sessions, reconcile passes and settlement, so no two of each run at once.
 */
package video.pose.app.pairing

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.app.data.KeystoreCrypto
import video.pose.app.interval.PairingV2MailboxPort
import video.pose.app.interval.PoseV2Database
import video.pose.app.interval.RoomPairingAcceptanceStore
import video.pose.app.interval.RoomPairingScannerIntentStore
import video.pose.app.interval.RoomPairingV2Host
import video.pose.app.interval.RoomPairingV2MailboxBridge
import video.pose.app.interval.RoomPairingV2Scanner
import video.pose.core.pairing.MintedPairing
import video.pose.core.pairing.PairingV2Identity
import video.pose.core.pairing.PairingV2Qr
import video.pose.core.pairing.PairingV2Role
import video.pose.core.pairing.PairingV2Wire
import androidx.room.withTransaction
import java.util.concurrent.CancellationException
import video.pose.app.interval.RetireReason
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.coroutineContext
import video.pose.app.interval.PairingRevocationRow
import video.pose.app.interval.PairingReconcileCursorRow
import video.pose.app.interval.TrustedPeerRow
import java.io.IOException
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import video.pose.core.internet.InternetEnvelopes
import video.pose.core.util.fromBase64
import video.pose.app.interval.HttpV2PairingMailbox
import video.pose.app.media.originals.OriginalsMount
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope

/**
 * Each collaborator is injected as a function or port, so clock, key wrapping, proof transport and
 * the hooks around revocation can be replaced; the defaults make the hooks no-ops, make revocation
 * always allowed and treat no peer as unresolved.
 */
internal class ProductionPairingOwner(
    internal val db: PoseV2Database,
    val identity: PairingV2Identity,
    internal val credential: () -> String?,
    mailbox: PairingV2MailboxPort,
    private val proofs: PairingProofPort,
    private val wrap: (String) -> String = KeystoreCrypto::wrap,
    private val unwrap: (String) -> String = KeystoreCrypto::unwrap,
    private val nowEpochMs: () -> Long = System::currentTimeMillis,
    private val onRevoked: suspend (deviceId: String, pairingRevision: String) -> Unit,
    beforeHostCommit: suspend () -> Unit = {},
    private val beforeAuthorityChange: (deviceId: String, operation: String) -> Unit = { _, _ -> },
    private val offers: MembershipOffersSource = NoMembershipOffers,
    private val revocationAllowed: () -> Boolean = { true },
    private val unresolvedWith: suspend (String) -> Boolean = { false },
    incomingWithdrawal: suspend (sourceDeviceId: String, epoch: Long) -> Unit = { _, _ -> },
    outgoingWithdrawal: suspend (receiverDeviceId: String) -> Unit = {},
    private val republish: suspend () -> Unit = {},
    private val diagnostics: (operation: String, fields: Map<String, String>) -> Unit =
        { _, _ -> },
) {
    // Per-peer pairing status shown in `progress`; new pairings start at `WAITING_CREDENTIAL` or
    // `WAITING_PROOF`, proof publishing moves them to `OWN_PROOF_ACCEPTED` or `READY`, and
    // revocation moves them to `REVOKING` and then `REVOKED`.
    enum class Internet {
        WAITING_CREDENTIAL,
        WAITING_PROOF,
        OWN_PROOF_ACCEPTED,
        READY,
        REVOKING,
        REVOKED,
        UNKNOWN
    }

    companion object {
        /**
         * Page size used by `unsettled`, `recoverRevocations` and `refreshLocalProgress`.
         */
        const val PAGE = 32

        /**
         * Factory that builds an owner for a mount. The HTTP adapters are
         * created lazily on first use, once per mount, from the record origin.
         */
        fun fromMount(
            mount: OriginalsMount,
            displayName: String,
            beforeAuthorityChange: (String?, String?) -> Unit,
            onRevoked: suspend (String, String) -> Unit,
            revocationAllowed: () -> Boolean = { true },
            unresolvedWith: suspend (String) -> Boolean = { false },
            incomingWithdrawal: suspend (String, Long) -> Unit = { _, _ -> },
            outgoingWithdrawal: suspend (String) -> Unit = {},
            republish: suspend () -> Unit = {},
            diagnostics: (String, Map<String, String>) -> Unit = { _, _ -> },
        ): ProductionPairingOwner {
            val record = mount.record
            val identity = PairingV2Identity(mount.deviceId, displayName, "android", record.keyPair)
            val credential: () -> String? = { mount.record.credential }
            // A missing credential becomes an empty bearer string rather than null, so the HTTP
            // adapters always receive a string.
            val bearer: () -> String = { credential().orEmpty() }

            // Each adapter gets its own fresh holder, so adapters are cached per holder, and a
            // second `fromMount` call builds a second set.
            return ProductionPairingOwner(
                db = mount.db,
                identity = identity,
                credential = credential,
                mailbox = ProductionPairingOwnerFromMountMailboxPort(mount, Ref.ObjectRef(), bearer),
                proofs = ProductionPairingOwnerFromMountProofPort(mount, Ref.ObjectRef(), bearer),
                onRevoked = onRevoked,
                beforeAuthorityChange = beforeAuthorityChange,
                offers = RoomMembershipOffers(mount.db, mount.deviceId, ProductionPairingOwnerFromMountMembershipFetch(mount, bearer, Ref.ObjectRef()), KeystoreCrypto::wrap, KeystoreCrypto::unwrap),
                revocationAllowed = revocationAllowed,
                unresolvedWith = unresolvedWith,
                incomingWithdrawal = incomingWithdrawal,
                outgoingWithdrawal = outgoingWithdrawal,
                republish = republish,
                diagnostics = diagnostics,
            )
        }

        // Each adapter is built once under the mount lock; a missing origin fails with "Required value was null."
        internal fun `fromMount$mailboxAdapter`(mount: OriginalsMount, ref: Ref.ObjectRef<HttpV2PairingMailbox?>, credential: () -> String) =
            synchronized(mount) {
                // The holder keeps the first adapter built; later calls return it unchanged, and
                // its endpoint is the record origin plus a fixed path.
                ref.element ?: HttpV2PairingMailbox(requireNotNull(mount.record.origin) + "/media/v4/pair/v2", credential = credential).also { ref.element = it }
            }

        internal fun `fromMount$pairingsAdapter`(mount: OriginalsMount, ref: Ref.ObjectRef<HttpMembershipOffers?>, credential: () -> String) =
            synchronized(mount) {
                ref.element ?: HttpMembershipOffers(requireNotNull(mount.record.origin) + "/media/v4", mount.deviceId, credential).also { ref.element = it }
            }

        internal fun `fromMount$proofAdapter`(mount: OriginalsMount, ref: Ref.ObjectRef<HttpPairingProof?>, credential: () -> String) =
            synchronized(mount) {
                ref.element ?: HttpPairingProof(requireNotNull(mount.record.origin) + "/media/v4/sync/pairings", credential = credential).also { ref.element = it }
            }
    }
    internal var firstStage = 0
    // Set after the first `membershipStep`, so offers are loaded from storage only once per owner.
    @Volatile private var mounted = false
    // Scanner session counter; it is read and changed only under `scannerBoundary`.
    private var scannerGeneration = 0L
    val membershipOffers: MembershipOffersSource get() = offers
    val withdrawals = IssuerWithdrawals(
        db, identity.deviceId, incomingWithdrawal, outgoingWithdrawal, republish
    )
    private val settlement = PairingSettlement(db, identity.deviceId, diagnostics)
    // Guards the copy-modify-replace in `publish`, so concurrent publishes cannot drop one
    // another's entries.
    private val progressLock = Any()
    private val mutableProgress = MutableStateFlow<Map<String, PeerProgress>>(emptyMap())
    val progress: StateFlow<Map<String, PeerProgress>> = mutableProgress.asStateFlow()

    // Holds the QR the host currently admits; null once the host is closed.
    internal val admission = PairingHostAdmission()
    // Scanner intents are shared by the scanner, the mailbox bridge, `receiveResponse`,
    // `membershipStep` and `unsettled`.
    internal val intents = RoomPairingScannerIntentStore(db)
    // The scanner receives `offerCurrent` as a callback, so it can check whether an exchange is
    // still in the latest offer snapshot.
    private val scanner = RoomPairingV2Scanner(
        intents, identity, wrap, unwrap, wrap, nowEpochMs, ::offerCurrent
    )
    private val host = RoomPairingV2Host(
        RoomPairingAcceptanceStore(db), identity, wrap, nowEpochMs, admission, beforeHostCommit
    )
    // The bridge routes mailbox traffic to this device's host or scanner using the same intent
    // store.
    internal val bridge = RoomPairingV2MailboxBridge(identity.deviceId, mailbox, intents, scanner, host)
    // Serialises opening, closing and scanning, so a scan checks the generation and starts
    // atomically.
    private val scannerBoundary = Mutex()
    // Held by `opportunity` and `logoutAuthority`, so a reconcile pass and a logout never overlap.
    private val reconcile = Mutex()
    // `peersAfter` and `revocationsAfter` are the resume points for `refreshLocalProgress`; an
    // empty string means start from the first row.
    internal var scannerAfter = ""; internal var peersAfter = ""; internal var revocationsAfter = ""
    // Serialises `settleAndRevoke`, so two callers cannot both revoke the same retired peer.
    private val settling = Mutex()
    // Last waiting reason reported per peer, used to suppress repeated diagnostics.
    private val waitingFor = ConcurrentHashMap<String, String>()

    fun hostQr() = admission.snapshot()

    // Replacing the admission means that a QR shown earlier is no longer admitted once a new one
    // is opened.
    suspend fun openHost(role: PairingV2Role): PairingV2Qr {
        val qr = PairingV2Wire.createQr(identity, role, nowEpochMs())
        admission.replace(qr)
        return qr
    }

    suspend fun closeHost() {
        admission.replace(null)
    }

    suspend fun receiveRequest(wire: String, mailboxSender: String? = null): RoomPairingV2Host.Result {
        val result = host.receive(wire, admission.snapshot(), mailboxSender)
        // A newly accepted request starts progress tracking for the scanning peer.
        if (result is RoomPairingV2Host.Result.Reply && result.newlyAccepted) {
            // When the wire carries no routing, the request is still accepted but no progress
            // entry is started.
            PairingV2Wire.requestRouting(wire)?.let { routing ->
                publishCurrent(routing.scannerDeviceId, initialInternet(), routing.exchangeId)
            }
        }
        return result
    }

    suspend fun openScanner(): Long = scannerBoundary.withLock {
        scannerGeneration += 1
        scannerGeneration
    }

    // Bumping the generation makes any scan started under the old one report Stale.
    suspend fun closeScanner(generation: Long) {
        scannerBoundary.withLock {
            // A close with an outdated generation does nothing: after opens returned 3 and then 4,
            // `closeScanner(3)` leaves 4 live, while `closeScanner(4)` moves to 5.
            if (generation == scannerGeneration) {
                scannerGeneration += 1
            }
        }
    }

    // The early `return` leaves both the lock block and the function, because `withLock` is
    // inline; the lock is still released.
    suspend fun scan(generation: Long, qr: String, role: PairingV2Role): Scan =
        scannerBoundary.withLock {
            if (generation != scannerGeneration) {
                return Scan.Stale
            }
            Scan.Result(scanner.start(qr, role))
        }

    suspend fun receiveResponse(
        requestId: String,
        wire: String,
        mailboxSender: String? = null,
    ): RoomPairingV2Scanner.Completion {
        val completion = scanner.complete(requestId, wire, mailboxSender)
        // Only the first stored completion publishes progress; repeated or failed completions
        // return at once.
        if (completion !is RoomPairingV2Scanner.Completion.Stored || !completion.newlyCompleted) {
            return completion
        }
        // Without a stored intent the host peer is unknown, so nothing is published.
        val row = intents.intent(requestId)
        if (row != null) {
            publishCurrent(
                peer = row.hostDeviceId,
                status = initialInternet(),
                expectedExchange = row.exchangeId,
            )
        }
        return completion
    }

    // Used to seed progress for a new pairing: with no credential the peer first waits for one,
    // and otherwise it waits for its proof.
    private fun initialInternet(): Internet =
        if (credential().isNullOrBlank()) Internet.WAITING_CREDENTIAL else Internet.WAITING_PROOF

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
                // A missing row or a row from another exchange yields null, which the caller turns
                // into `false`.
                val row = dao.transportPeer(peer) ?: return@withTransaction null
                if (row.exchangeId != expectedExchange) return@withTransaction null
                val tombstone = reason == RetireReason.PROOF_TOMBSTONED
                // On an already retired row only the tombstone flag can still be set; the function
                // then returns true without republishing or progress work.
                if (row.retiredAt != null) {
                    if (tombstone) {
                        dao.markProofTombstoned(peer, expectedExchange)
                    }
                    false
                } else {
                    val n = nowEpochMs()
                    // The update must hit exactly one row inside the transaction; the withdrawal
                    // bump commits together with the retirement.
                    check(dao.retireExact(peer, expectedExchange, n, reason.wire, tombstone) == 1)
                    db.channelDao().bumpWithdrawal(identity.deviceId, peer)
                    true
                }
            } ?: return false
        if (!retired) {
            return true
        }
        try {
            republish()
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (e: Exception) {
            // A failed republish does not undo the retirement.
        }
        // The peer keeps its last internet status; `publishCurrent` now marks it as retiring.
        val internet = progress.value[peer]?.internet ?: initialInternet()
        publishCurrent(peer, internet, expectedExchange)
        withdrawals.apply(peer)
        diagnostics("pairing_retired", mapOf("peer" to peer, "reason" to reason.wire))
        return true
    }

    /**
     * Logout authority sequence, all under the reconcile lock: log out of
     * the membership offers, retire all live managed rows locally and bump
     * their withdrawals, republish, replay what is already pending, and
     * republish again.
     */
    suspend fun logoutAuthority() = reconcile.withLock {
        // Logout requires the Room-backed offers and throws `IllegalStateException` for any other
        // offers source.
        checkNotNull(offers as? RoomMembershipOffers).logout()
        db.withTransaction {
            val dao = db.trustedPeerDao()
            dao.transportPeers().forEach { row ->
                if (row.provenance == "managed" && row.retiredAt == null) {
                    val changed =
                        dao.retireExact(
                            row.peerDeviceId,
                            row.exchangeId,
                            nowEpochMs(),
                            RetireReason.OFFER_GONE.wire,
                            false,
                        )
                    check(changed == 1)
                    db.channelDao().bumpWithdrawal(identity.deviceId, row.peerDeviceId)
                }
            }
        }
        republish()
        withdrawals.replay()
        // If replaying still leaves a withdrawal pending, logout throws before the second
        // republish.
        check(!withdrawals.anyPending()) { "logout withdrawals remain pending" }
        republish()
    }

    private suspend fun finalRevoke(
        peer: String,
        expectedExchange: String,
        certificate: PairingSettlement.Certificate,
    ): Boolean {
        // A certificate issued for another peer or exchange is rejected before any database work.
        if (certificate.peer != peer || certificate.exchange != expectedExchange) return false
        val revoked = db.withTransaction {
            val dao = db.trustedPeerDao()
            val current = dao.transportPeer(peer) ?: return@withTransaction false
            // Final revoke applies only to a row that is still on the expected exchange and
            // already retired.
            if (current.exchangeId != expectedExchange || current.retiredAt == null) return@withTransaction false
            if (!settlement.revalidate(certificate)) return@withTransaction false
            // A withdrawal that is not yet applied blocks the final revoke.
            db.channelDao().withdrawal(identity.deviceId, peer)?.let { w -> if (w.epoch != w.appliedEpoch) return@withTransaction false }
            // Cancellation is checked before and after the authority hook, so a cancelled caller
            // aborts the transaction before the revocation marker is written.
            coroutineContext.ensureActive()
            beforeAuthorityChange(peer, expectedExchange)
            coroutineContext.ensureActive()
            // The revocation marker keeps the wrapped proof and copies the row's
            // `proofPutPending`, so `recoverRevocations` knows whether a proof put was in flight.
            val revocationProof = wrap(proof(current)).also { require(it.isNotBlank()) }
            db.pairingRevocationDao().insert(PairingRevocationRow(peer, current.exchangeId, revocationProof, nowEpochMs(), current.proofPutPending))
            val affected = dao.revokeExact(peer, expectedExchange, nowEpochMs())
            check(affected == 1)
            true
        }
        if (!revoked) return false
        diagnostics("pairing_final_revoked", mapOf("peer" to peer))
        // Progress shows `REVOKING` first; if the `onRevoked` hook throws, the entry is
        // republished with `hookFailed` set and the revoke still returns true.
        publishRevoked(peer, expectedExchange, Internet.REVOKING)
        try {
            onRevoked(peer, expectedExchange)
        } catch (cause: CancellationException) {
            throw cause
        } catch (failure: Exception) {
            publishRevoked(peer, expectedExchange, Internet.REVOKING, hookFailed = true)
        }
        return revoked
    }

    /** Runs one bounded reconciliation pass; returns null while another pass holds the lock. */
    suspend fun opportunity(
        totalTimeoutMs: Long = 15_000,
        maxPages: Int = 4,
    ): Opportunity? {
        // Both arguments are range checked, for example 15000 ms with 4 pages; a value of 0 ms or
        // 5 pages throws `IllegalArgumentException`.
        require(totalTimeoutMs in 1..120_000 && maxPages in 1..4)
        // Non-blocking: a pass already running makes this return null at once instead of queueing.
        if (!reconcile.tryLock()) return null
        return try {
            coroutineScope { opportunity(this@ProductionPairingOwner, totalTimeoutMs, maxPages) }
        } finally {
            // Unlocks even when the pass throws or is cancelled.
            reconcile.unlock()
        }
    }

    /**
     * One reconcile page: retires peers whose offers are gone, settles retired peers,
     * prunes scanner intents without an offer, stores the reconcile cursor and starts
     * scanners for offers that have neither a peer nor a revocation.
     */
    internal suspend fun membershipStep() {
        val owner = identity.deviceId
        // The first step loads persisted offers before taking a snapshot.
        if (!mounted) {
            (offers as? RoomMembershipOffers)?.load()
            mounted = true
        }
        // Pending withdrawals are replayed first, so `withdrawals.settled` is current when retired
        // peers are settled below.
        withdrawals.replay()
        val snapshot = offers.snapshot()
        val peers = db.trustedPeerDao()
        val previousCursor = db.channelDao().cursor(owner)
        // Resumes after the stored peer cursor and reads at most 32 transport peers.
        val activePage = peers.transportPage(
            previousCursor?.peerCursor.orEmpty(),
            MEMBERSHIP_PAGE_LIMIT
        )
        activePage.forEach { trusted ->
            coroutineContext.ensureActive()
            // The offers hold only minted exchanges (acct-/chan-): a pairing made from a shown code never had one
            // to lose, as the acceptance and intent stores and logoutAuthority read them.
            if (
                snapshot.known &&
                trusted.retiredAt == null &&
                MintedPairing.isMinted(trusted.exchangeId) &&
                trusted.exchangeId !in snapshot.exchanges
            ) {
                retire(
                    trusted.peerDeviceId,
                    expectedExchange = trusted.exchangeId,
                    reason = RetireReason.OFFER_GONE
                )
            }
        }
        // Each peer is re-read because the loop above may just have retired it; those retired rows
        // are settled in the same step.
        activePage.forEach { summary ->
            coroutineContext.ensureActive()
            val trusted = peers.transportPeer(summary.peerDeviceId) ?: return@forEach
            if (trusted.exchangeId == summary.exchangeId && trusted.retiredAt != null) {
                settleAndRevoke(trusted)
            }
        }
        val previousIntentCursor = previousCursor?.intentCursor.orEmpty()
        // Intents are pruned only against a known snapshot; an unknown snapshot keeps the intent
        // cursor where it was.
        val nextIntentCursor = if (snapshot.known) {
            val intentPage = intents.pendingPage(previousIntentCursor, MEMBERSHIP_PAGE_LIMIT)
            intentPage.forEach { intent ->
                if (MintedPairing.isMinted(intent.exchangeId) && intent.exchangeId !in snapshot.exchanges) {
                    peers.deletePendingScannerIntent(intent.requestId)
                }
            }
            // A short page resets the cursor: 10 intents give an empty string and the next step
            // starts over, while 32 intents give the last request id.
            if (intentPage.size < MEMBERSHIP_PAGE_LIMIT) "" else intentPage.last().requestId
        } else {
            previousIntentCursor
        }
        val previousOffer = previousCursor?.offerCursor.orEmpty()
        val advancedCursor = PairingReconcileCursorRow(
            owner = owner,
            peerCursor = if (activePage.size < MEMBERSHIP_PAGE_LIMIT) {
                ""
            } else {
                activePage.last().peerDeviceId
            },
            intentCursor = nextIntentCursor,
            offerCursor = previousOffer
        )
        // The peer and intent cursors are saved before the offer work, so they persist even if the
        // offer loop throws.
        db.channelDao().upsertCursor(advancedCursor)
        if (!snapshot.known) return
        // Offers are paged by exchange id in string order, strictly after the saved offer cursor.
        val activeOffers = snapshot.offers.filter { it.exchangeId > previousOffer }
            .sortedBy(ManagedOffer::exchangeId)
            .take(MEMBERSHIP_PAGE_LIMIT)
        activeOffers.forEach { offer ->
            coroutineContext.ensureActive()
            // Offers where this device is the host never start a scanner here.
            if (offer.host) return@forEach
            // Only offers without a trusted peer and without a revocation get a scanner.
            if (peers.transportPeer(offer.peer) != null) return@forEach
            if (db.pairingRevocationDao().byExchange(offer.peer, offer.exchangeId) != null) return@forEach
            // A failure to start is logged with its exception class and does not stop the
            // remaining offers; cancellation still propagates.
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
        // Offer cursor rule: a full page of 32 saves the last exchange id, and a short page saves
        // an empty string so the next step starts over.
        val finalPairingV2Cursor = advancedCursor.copy(
            offerCursor = if (activeOffers.size < MEMBERSHIP_PAGE_LIMIT) {
                ""
            } else {
                activeOffers.last().exchangeId
            }
        )
        db.channelDao().upsertCursor(finalPairingV2Cursor)
    }

    /// Retires a peer only once withdrawals are settled, a settlement certificate exists, no run is
    /// unresolved and revocation is allowed; otherwise records why it is still waiting.
    private suspend fun settleAndRevoke(row: TrustedPeerRow): Boolean = settling.withLock {
        val peer = row.peerDeviceId
        // Checks run in order, and the first unmet one becomes the waiting reason: withdrawal,
        // then certificate, then unresolved run, then permission.
        val reason = if (!withdrawals.settled(peer)) {
            "withdrawal_pending"
        } else {
            val certificate = settlement.advance(peer, row.exchangeId)
            val unresolved = certificate?.let { unresolvedWith(peer) }
            when {
                certificate == null -> "settlement_owed"
                unresolved == true -> "run_unresolved"
                unresolved == null -> "rider_scan_pending"
                // Reached only with a certificate and no unresolved run; `revocationAllowed` can
                // still hold the revoke back.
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

    // Public entry point that only settles a row that is already retired and still on the given
    // exchange; any other state returns false.
    internal suspend fun settle(peer: String, exchange: String): Boolean {
        val row = db.trustedPeerDao().transportPeer(peer)
            ?.takeIf { it.exchangeId == exchange && it.retiredAt != null }
            ?: return false
        return settleAndRevoke(row)
    }

    // Returns null when the exchange is not in the current offers.
    suspend fun offerQr(exchangeId: String): PairingV2Qr? =
        offers.snapshot().offer(exchangeId)?.let { PairingV2Wire.parseQr(it.qr) }

    // Non-suspending check given to the scanner; an unknown snapshot counts as not current.
    internal fun offerCurrent(exchangeId: String): Boolean {
        val offers = this.offers.snapshot()
        return offers.known && exchangeId in offers.exchanges
    }

    // `locallyTrusted` is false for revoked peers; `retiring` is true once the row has a
    // `retiredAt` time.
    data class PeerProgress(
        val peer: String,
        val exchange: String,
        val locallyTrusted: Boolean,
        val internet: Internet,
        val hookFailed: Boolean = false,
        val retiring: Boolean = false,
    )

    private val pendingProofRecovery = mutableMapOf<String, MutableMap<String, String>>()

    private val acceptedOwnProofState = MutableStateFlow<Map<String, Boolean>>(emptyMap())

    private val claimRotation = Mutex()

    private val liveTransmitters = mutableSetOf<String>()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Reports true as soon as any source of open work is found: pending intents, revocations,
    // retiring rows, withdrawals, stale minted peers or unclaimed offers.
    suspend fun unsettled(): Boolean {
        if (intents.pendingPage(after = "", limit = 1).isNotEmpty()) return true
        if (db.pairingRevocationDao().pendingPeers(after = "", limit = 1).isNotEmpty()) return true
        if (db.trustedPeerDao().retiringPage(after = "", limit = 1).isNotEmpty()) return true
        if (withdrawals.anyPending()) return true
        val snapshot = offers.snapshot()
        if (snapshot.known) {
            // Same rule as the retire pass in `membershipStep`: a live minted exchange missing
            // from a known snapshot still needs retiring.
            if (db.trustedPeerDao().newWorkPeers().any { MintedPairing.isMinted(it.exchangeId) && it.exchangeId !in snapshot.exchanges }) return true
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
        /**
         * Pages through new-work peers; any peer whose progress is missing or not `READY` counts
         * as unsettled.
         */
        var after = ""
        do {
            val page = db.trustedPeerDao().newWorkPage(after, PAGE)
            if (page.any { progress.value[it.peerDeviceId]?.internet != Internet.READY }) return true
            // For example, 32 all-READY rows fetch the next page, while 5 all-READY rows end the
            // loop with false.
            if (page.size < PAGE) return false
            after = page.last().peerDeviceId
        } while (true)
    }

    @Throws(IOException::class)
    internal suspend fun recoverRevocations(peer: String): Boolean {
        var settled = true
        val dao = db.pairingRevocationDao()
        // Handles at most `PAGE` markers per call; an `IOException` from the proof port propagates
        // and leaves the current marker pending for a retry.
        for (marker in dao.pendingForPeer(peer, PAGE)) {
            coroutineContext.ensureActive()
            val proof = unwrap(marker.proofWrapped)
            // An interrupted put is finished first, and a revoked-proof response counts as done;
            // clearing the flag is stored before the delete, so a retry does not put again.
            val current = if (marker.putPending) {
                try {
                    proofs.put(peer, proof)
                } catch (_: PairingProofRevokedException) { }
                marker.copy(putPending = false).also { dao.update(it) }
            } else marker
            // After the remote delete the marker is stamped settled, and the peer is shown as
            // `REVOKED`.
            proofs.delete(peer, proof, current.exchangeId)
            dao.update(
                current.copy(putPending = false, settledAt = nowEpochMs()),
            )
            publishRevoked(peer, current.exchangeId, Internet.REVOKED)
        }
        // More than one page of markers leaves some pending, so the result is false and the caller
        // must call again.
        if (dao.pendingForPeer(peer, 1).isNotEmpty()) settled = false
        return settled
    }

    @Throws(IOException::class)
    internal suspend fun publishProof(observed: TrustedPeerRow) {
        // Claim the peer only while it still matches the observed exchange and no revocation is pending.
        val target = db.withTransaction {
            val peers = db.trustedPeerDao()
            // The row is flagged `proofPutPending` before the network put; if it is revoked
            // meanwhile, `finalRevoke` copies that flag into the revocation marker.
            peers.newWorkPeer(observed.peerDeviceId)
                ?.takeIf { current ->
                    current.exchangeId == observed.exchangeId &&
                        current.ltkWrapped == observed.ltkWrapped &&
                        db.pairingRevocationDao().pendingForPeer(current.peerDeviceId, 1).isEmpty()
                }?.also { current ->
                    peers.updatePeer(current.copy(proofPutPending = true))
                }
        } ?: return
        // The put returns whether the peer side is already paired, which decides between `READY`
        // and `OWN_PROOF_ACCEPTED`.
        val paired = try {
            proofs.put(target.peerDeviceId, proof(target))
        } catch (_: PairingProofRevokedException) {
            // A revoked proof on the server retires the peer locally with the tombstone reason.
            retire(target.peerDeviceId, target.exchangeId, RetireReason.PROOF_TOMBSTONED)
            return
        }
        val accepted = db.withTransaction {
            val peers = db.trustedPeerDao()
            // The row must still carry the same exchange and key; otherwise the claim from before
            // the put is stale.
            val current = peers.transportPeer(target.peerDeviceId)?.takeIf { row ->
                row.exchangeId == target.exchangeId && row.ltkWrapped == target.ltkWrapped
            }
            if (current == null) {
                // The row changed during the put, so a revocation marker for this exchange no
                // longer needs the put replayed and its flag is cleared.
                db.pairingRevocationDao().byExchange(target.peerDeviceId, target.exchangeId)
                    ?.takeIf(PairingRevocationRow::putPending)
                    ?.let { pending -> db.pairingRevocationDao().update(pending.copy(putPending = false)) }
                return@withTransaction false
            }
            peers.updatePeer(current.copy(proofPutPending = false))
            // Progress is published only for peers that are still live; a peer retired during the
            // put just has its pending flag cleared.
            current.retiredAt == null
        }
        if (!accepted) return
        publishCurrent(target.peerDeviceId, if (paired) Internet.READY else Internet.OWN_PROOF_ACCEPTED, target.exchangeId)
    }

    // Derives the proof from the unwrapped, base64-decoded long-term key of the row and both
    // device ids.
    private fun proof(row: TrustedPeerRow): String =
        InternetEnvelopes.pairingProof(
            fromBase64(unwrap(row.ltkWrapped)),
            identity.deviceId,
            row.peerDeviceId
        )

    // Reads the row inside a transaction; a missing row or a different exchange publishes nothing,
    // and a null expected exchange accepts any exchange.
    internal suspend fun publishCurrent(
        peer: String, status: Internet, expectedExchange: String? = null,
    ) = db.withTransaction {
        db.trustedPeerDao().transportPeer(peer)?.let { current ->
            if (expectedExchange == null || expectedExchange == current.exchangeId) publish(
                PeerProgress(peer, current.exchangeId, true, status, retiring = current.retiredAt != null)
            )
        }
    }

    // Advances one page of peers and one page of pending revocations per call, so repeated calls
    // cycle through all rows.
    internal suspend fun refreshLocalProgress(status: Internet) {
        val peerRows = db.trustedPeerDao().transportPage(peersAfter, PAGE)
            for (row in peerRows) publishCurrent(row.peerDeviceId, status, row.exchangeId)
            // A full page of 32 keeps the last id as the next start point, and a shorter page
            // wraps back to an empty string.
            peersAfter = if (peerRows.size == PAGE) peerRows.last().peerDeviceId else ""
            val pending = db.pairingRevocationDao().pendingPeers(revocationsAfter, PAGE)
            for (peer in pending) db.withTransaction {
                // Revoked peers with a pending marker are published with `locallyTrusted` false,
                // using the given status.
                db.trustedPeerDao().byId(peer)?.let { current ->
                    publish(
                        PeerProgress(
                            peer, current.exchangeId, current.revokedAt == null,
                            status,
                        )
                    )
                }
            }
            revocationsAfter = if (pending.size == PAGE) pending.last() else ""
    }

    private suspend fun publishRevoked(
        peer: String, exchange: String, status: Internet, hookFailed: Boolean = false,
    ) {
        db.withTransaction {
            val current = db.trustedPeerDao().byId(peer) ?: return@withTransaction
            // Publishes only when the row is still on this exchange and is revoked, so an old
            // revocation cannot overwrite progress for a newer exchange.
            if (current.exchangeId == exchange && current.revokedAt != null) publish(
                PeerProgress(peer, exchange, false, status, hookFailed)
            )
        }
    }

    private fun publish(value: PeerProgress) {
        synchronized(progressLock) {
            val next = LinkedHashMap(mutableProgress.value)
            // Removing before putting moves the peer to the end of the insertion order, so the map
            // stays ordered by last update.
            next.remove(value.peer)
            next[value.peer] = value
            // Caps the map at 128 peers by dropping the least recently updated: publishing a 129th
            // peer evicts the oldest entry.
            while (next.size > 128) next.remove(next.keys.first())
            mutableProgress.value = next
        }
    }

 
    // Keys the per-stage failure map in `Opportunity`.
    enum class Stage {
        SCANNER,
        MAILBOX,
        REVOCATIONS,
        PROOFS,
    }

    enum class Failure {
        FAILED,
        TRANSPORT_TIMEOUT,
        SLICE_TIMEOUT,
    }

    /**
     * Outcome of one bounded opportunity: the scanner attempts, the
     * mailbox drain report, the proof peers, and any failure per stage.
     */
    data class Opportunity(val scannerAttempts: Int, val mailbox: RoomPairingV2MailboxBridge.DrainReport, val proofPeers: Int, val failures: Map<Stage, Failure> = emptyMap())

    // `Stale` means the scanner generation changed before the scan ran, so no scan was started.
    sealed interface Scan {
        data class Result(val start: RoomPairingV2Scanner.Start) : Scan
        data object Stale : Scan
    }
}

/**
 * Page size per `membershipStep` call for peers, intents and offers; also the threshold that
 * decides whether each cursor advances or wraps.
 */
private const val MEMBERSHIP_PAGE_LIMIT = 32
