package video.pose.app.control

import androidx.room.InvalidationTracker
import androidx.room.withTransaction
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import video.pose.app.interval.JournalRowChecks
import video.pose.app.interval.PoseV2Database
import video.pose.core.interval.CloseSession
import video.pose.core.interval.CommandRecord
import video.pose.core.interval.EndInterval
import video.pose.core.interval.IntervalExecution
import video.pose.core.interval.PreviewLease
import video.pose.core.interval.RunKey
import video.pose.core.util.fromBase64

/**
 * Publishes a versioned, immutable trust snapshot that hot paths read without
 * querying Room. Each rebuild runs in a single transaction, and a snapshot only
 * replaces the current one when its version is higher.
 */
internal class CameraTrustPublisher(
    private val db: PoseV2Database,
    private val self: String,
) : CameraTrust {
    private class Snapshot(
        val version: Long,
        val transport: Set<String>,
        val newWork: Set<String>,
        val epochs: Map<String, Long>,
        val admissions: Map<RunKey, Long>,
        // Transport-authenticated peers whose camera access is withdrawn (retired,
        // no channel access, or no authorising offer) but whose durable row still
        // exists. Disjoint from `newWork` by construction.
        val withdrawn: Set<String> = emptySet(),
    )

    /**
     * Readers take current without the lock and see either the old snapshot or the new one in
     * full.
     */
    @Volatile private var current: Snapshot? = null
    private var generation = 0L
    @Volatile var ready = false
        private set
    private val publication = Mutex()

    /** Runs [prepare] under the publication lock; on success marks the publisher ready and publishes. */
    suspend fun open(prepare: suspend () -> Boolean): Boolean = publication.withLock {
        // Repeat calls return true without running prepare again.
        if (ready) return@withLock true
        val acquired = try {
            prepare()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            false
        }
        return@withLock acquired.also { if (it) ready = true }
    }.also { if (it) republish() }

    override val version: Long
        get() = current?.version ?: 0L

    /** Subscribes to invalidation of the trust tables and republishes on each change. */
    fun observe(
        scope: CoroutineScope,
        report: (String) -> Unit = {},
    ): Job {
        // Conflated, so a burst of invalidations collapses into one pending rebuild.
        val ticks = Channel<Unit>(
            Channel.CONFLATED,
        )
        val observer = object : InvalidationTracker.Observer(SOURCES) {
            override fun onInvalidated(tables: Set<String>) {
                // Called on the tracker's thread; trySend never suspends there.
                ticks.trySend(Unit)
            }
        }
        db.invalidationTracker.addObserver(observer)
        return scope.launch {
            try {
                for (tick in ticks) {
                    // Ticks before open succeeds are dropped; open publishes the first
                    // snapshot itself.
                    if (!ready) continue
                    try {
                        republish()
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        // A failed republish must not end the observer loop.
                        // Report and keep going.
                        report("event=camera-trust republish failed ${error.javaClass.simpleName}")
                    }
                }
            } finally {
                // Unregisters when the loop ends or is cancelled, so the tracker does not keep
                // signalling a dead channel.
                db.invalidationTracker.removeObserver(observer)
            }
        }
    }

    /**
     * @throws CancellationException if the caller's scope is cancelled. Other
     * database errors are allowed to escape to the caller.
     */
    suspend fun republish() = withContext(
        Dispatchers.IO,
    ) {
        publication.withLock {
            // Until open succeeds, republish publishes nothing and current stays null.
            if (!ready) return@withLock
            // Versions come from generation, which is only read and written under the lock, so
            // each successful build gets a higher number than the last. A build that throws leaves
            // generation unchanged.
            val next = build(generation + 1)
            generation = next.version
            val existing = current
            if (existing == null || next.version > existing.version) current = next
        }
    }

    private suspend fun build(version: Long): Snapshot = db.withTransaction {
        val peers = db.trustedPeerDao().transportPeers()
        val channelAccess = db.channelDao().cameraAccess(self)
        // Pairing offers made by this device restrict which exchanges are authorised.
        val offersMeta = db.channelDao().offersMeta(self)
        // null means offers do not restrict. An empty set means no exchange is authorised.
        // Otherwise only offered exchanges qualify.
        val offeredExchanges: Set<String>? = when {
            offersMeta == null -> null // no offer metadata: offers do not restrict
            !offersMeta.authoritative -> emptySet() // not authoritative yet: no offer authorises
            else -> db.channelDao().offers(self).mapTo(HashSet()) { it.exchangeId }
        }
        val epochs = HashMap<String, Long>()
        val newWork = HashSet<String>()
        val withdrawn = HashSet<String>()
        for (peer in peers) {
            val trust = db.channelDao().withdrawal(self, peer.peerDeviceId)
            epochs[peer.peerDeviceId] = trust?.epoch ?: 0L
            // For example, epoch 3 with appliedEpoch 2 is pending and blocks new work.
            val withdrawalPending = trust != null && trust.epoch > trust.appliedEpoch
            // New work requires a managed peer with channel access and, when offers
            // are tracked, an open offer for the peer's exchange.
            val channelAllows =
                peer.provenance == "managed" &&
                    CameraAccessRules.allows(channelAccess, peer.peerDeviceId)
            val offerAllows = offeredExchanges == null || peer.exchangeId in offeredExchanges
            if (peer.retiredAt == null && !withdrawalPending && channelAllows && offerAllows) {
                newWork += peer.peerDeviceId
            }
            // Once offers are tracked, a peer whose exchange has no offer counts as withdrawn.
            val effectiveRetirement = peer.retiredAt != null || !channelAllows ||
                (offeredExchanges != null &&
                    peer.exchangeId !in offeredExchanges)
            if (effectiveRetirement) withdrawn += peer.peerDeviceId
        }
        val admissions = HashMap<RunKey, Long>()
        for (journal in db.cameraJournalDao().activeIntervals(self)) {
            // A payload that fails to decode is skipped, so its run gets no admission entry and
            // startRefusal reports camera_authority_unavailable.
            val value = runCatching {
                JournalRowChecks.json.decodeFromString(
                    IntervalExecution.serializer(), journal.payloadJson,
                )
            }.getOrNull() ?: continue
            // Intervals ridden by this device need no admission.
            if (value.plan.riderDeviceId == self) continue
            val key = RunKey(journal.sessionId, journal.runId)
            admissions[key] =
                db.channelDao().admissionEpoch(self, key.sessionId, key.runId)?.acceptedEpoch
                    ?: 0L
            // Keeps the epoch already read for a transport peer and fills in riders that are not
            // transport peers.
            epochs.getOrPut(value.plan.riderDeviceId) {
                db.channelDao().withdrawal(self, value.plan.riderDeviceId)?.epoch ?: 0L
            }
        }
        Snapshot(version, peers.mapTo(HashSet()) { it.peerDeviceId }, newWork, epochs, admissions, withdrawn)
    }

    /**
     * Withdrawal epoch of a peer that is allowed new work, `0` for this device, and
     * `null` when the peer is not allowed or no snapshot has been published yet.
     */
    override fun newWorkEpoch(peer: String): Long? {
        if (peer == self) return 0L
        val view = current ?: return null
        return if (peer in view.newWork) view.epochs[peer] ?: 0L else null
    }

    /**
     * True only while the current snapshot lists this peer as withdrawn. False for
     * this device and before the first snapshot, so callers keep the conservative
     * `camera_authority_unavailable`.
     */
    override fun newWorkWithdrawn(peer: String): Boolean = peer != self && current?.withdrawn?.contains(peer) == true

    /**
     * A record confirms a withdrawal only when its command carries a proof verifying
     * against the durable pinned key of its issuer row and the issuer's access is
     * withdrawn. A revoked issuer row confirms only terminal lifecycle commands.
     * This device never confirms a withdrawal of its own.
     */
    suspend fun confirmsWithdrawal(record: CommandRecord): Boolean {
        if (!ready) return false
        val issuer = record.command.issuerDeviceId
        // This device never confirms a withdrawal.
        if (issuer == self) return false
        val proof = record.issuerProof ?: return false
        val peer = db.trustedPeerDao().byId(issuer) ?: return false
        val publicKey = runCatching {
            peer.peerPublicSpkiBase64.fromBase64()
        }.getOrNull() ?: return false
        if (publicKey.isEmpty()) return false
        // The proof must yield exactly this command; a valid proof for another command does not
        // count.
        if (proof.verifiedCommand(publicKey) != record.command) return false
        // Terminal commands confirm only against a revoked issuer; retirement or lost access is
        // not enough.
        if (record.command is EndInterval || record.command is CloseSession) {
            return peer.revokedAt != null
        }
        if (peer.revokedAt != null || peer.retiredAt != null) return true
        val offersMeta = db.channelDao().offersMeta(self)
        if (offersMeta != null) {
            if (!offersMeta.authoritative) return true
            val offers = db.channelDao().offers(self)
            if (offers.none { it.exchangeId == peer.exchangeId }) return true
        }
        if (peer.provenance != "managed") return true
        val channelAccess = db.channelDao().cameraAccess(self)
        return !CameraAccessRules.allows(channelAccess, issuer)
    }

    override fun authenticates(peer: String): Boolean {
        if (peer == self) return true
        return peer in (current ?: return false).transport
    }

    override fun newWorkAllowed(peer: String): Boolean {
        if (peer == self) return true
        return peer in (current ?: return false).newWork
    }

    /**
     * Ending work needs only transport authentication, so withdrawn peers can still stop their
     * runs.
     */
    override fun terminalAllowed(peer: String): Boolean = authenticates(peer)

    override fun startRefusal(interval: IntervalExecution): String? {
        val rider = interval.plan.riderDeviceId
        if (rider == self) return null
        val view = current ?: return "camera_authority_unavailable"
        if (rider !in view.newWork) return "access_withdrawn"
        // A rider without an admission row cannot be checked, so the result is unavailable rather
        // than withdrawn.
        val accepted = view.admissions[interval.key]
            ?: return "camera_authority_unavailable"
        // An admission accepted at epoch 2 is refused once the rider's epoch reaches 3; equal
        // epochs pass.
        if ((view.epochs[rider] ?: 0L) > accepted) return "access_withdrawn"
        return null
    }

    override fun previewStartRefusal(lease: PreviewLease): String? {
        if (lease.viewerDeviceId == self) return null
        val view = current ?: return "camera_authority_unavailable"
        return if (lease.viewerDeviceId in view.newWork) null else "access_withdrawn"
    }

    companion object {
        /**
         * These must match the Room table names the observer watches.
         */
        val SOURCES = arrayOf(
            "trusted_peers_v2", "issuer_withdrawals_v1", "camera_access_v1",
            "issuer_admission_epochs_v1", "chat_pairing_offers_v1", "chat_pairing_offers_meta_v1",
        )
    }
}
