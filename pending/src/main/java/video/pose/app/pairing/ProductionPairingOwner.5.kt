package video.pose.app.pairing

import androidx.room.withTransaction
import java.util.concurrent.CancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.coroutineContext
import video.pose.app.interval.PairingRevocationRow
import video.pose.app.interval.PoseV2Database

/** Integration of accepted settlement, durable local authority, and work retirement. */
class ProductionPairingOwner(

    val db: PoseV2Database,
    private val wrap: (String) -> String,
    private val nowEpochMs: () -> Long,

    private val onRevoked: suspend (peer: String, exchange: String) -> Unit,

    private val beforeAuthorityChange: (peer: String, exchange: String) -> Unit,
    private val diagnostics: (scope: String, fields: Map<String, String>) -> Unit,
) {
    private val settlement: PairingSettlement = PairingSettlement.Pairing(db, PairingSettlement.Coordinator(db), nowEpochMs)

    /** Serializes reconciliation; a second caller gets no opportunity while it is held. */
    private val reconcile = Mutex()

    enum class Internet { WAITING_CREDENTIAL, WAITING_PROOF, OWN_PROOF_ACCEPTED, READY, REVOKING, REVOKED, UNKNOWN }

    private suspend fun finalRevoke(
        peer: String,
        expectedExchange: String,
        certificate: PairingSettlement.Certificate,
    ): Boolean {
        // A certificate for another peer or exchange is refused before any database work.
        if (certificate.peer != peer || certificate.exchange != expectedExchange) return false
        val revoked = db.withTransaction {
            val dao = db.trustedPeerDao()
            val current = dao.transportPeer(peer) ?: return@withTransaction false
            // Only a row still on the expected exchange and already retired can be finally
            // revoked; a replaced exchange or a live row returns false.
            if (current.exchangeId != expectedExchange || current.retiredAt == null) return@withTransaction false
            if (!settlement.revalidate(certificate)) return@withTransaction false
            // A withdrawal that is not yet applied blocks the final revoke.
            db.channelDao().withdrawal(identity.deviceId, peer)?.let { w -> if (w.epoch != w.appliedEpoch) return@withTransaction false }
            // A cancellation here throws inside the transaction, so the revocation row and the
            // revoke are rolled back together.
            coroutineContext.ensureActive()
            beforeAuthorityChange(peer, expectedExchange)
            coroutineContext.ensureActive()
            // A blank wrapped proof throws and rolls back the whole transaction.
            val revocationProof = wrap(proof(current)).also { require(it.isNotBlank()) }
            db.pairingRevocationDao().insert(PairingRevocationRow(peer, current.exchangeId, revocationProof, nowEpochMs(), current.proofPutPending))
            val affected = dao.revokeExact(peer, expectedExchange, nowEpochMs())
            // Exactly one row must change; any other count throws and undoes the inserted
            // revocation row as well.
            check(affected == 1)
            true
        }
        // Diagnostics and publishing run only after the transaction has committed.
        if (!revoked) return false
        diagnostics("pairing_final_revoked", mapOf("peer" to peer))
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
        // The timeout must be 1 to 120000 ms and pages 1 to 4.
        require(totalTimeoutMs in 1..120_000 && maxPages in 1..4)
        // tryLock does not suspend, so a concurrent caller gets null at once.
        if (!reconcile.tryLock()) return null
        return try {
            val opportunity2 = withTimeout(totalTimeoutMs) {
                val remaining = totalTimeoutMs
                val startedAt = android.os.SystemClock.elapsedRealtime()
                var accepted = 0
                var bytes = 0
                var page_checks = 0
                val key = PairingCredentialSource.Key(
                    nowEpochMs(),
                    remaining - (android.os.SystemClock.elapsedRealtime() - startedAt),
                )
                val dao = db.trustedPeerDao()
                val next = { after: String? ->
                    val page = dao.transportPeersPage(after, 64)
                    check(page.size < 64 || page.last().deviceId > page.first().deviceId) { "pairing transport page is not advancing" }
                    page
                }
                val credentials = object : PairingCredentialSource {
                    override fun fetchRetained(request: PairingCredentialSource.Request) = fetch(request)

                    override fun fetch(request: PairingCredentialSource.Request): PairingCredentialSource.Result {
                        // Credentials may only be fetched on the thread that holds the key's
                        // owner.
                        require(key.owner.isHeldByCurrentThread) { "pairing credential source ownership was lost" }
                        check(request.requestTimeoutMs <= remaining && request.maxArtifactBytes > 0 && request.totalTimeoutMs > 0)
                        return PairingCredentialSource.Posture.FIXTURE
                            .adapter(PairingCredentialFixture(), PairingCredentialSource.Key(key.nowMs, key.fencingToken))
                            .fetch(request)
                    }
                }
                val result = pairingProductionOpportunity(PairingProductionInput(
                    pages = { after ->
                        check(page_checks < maxPages)
                        page_checks += 1
                        next(after)
                    },
                    credentials = credentials,
                    key = { key },
                ).copy(maxCommits = 8, maxBytes = 1024 * 1024, totalTimeoutMs = remaining)) { accepted += 1 }.copy(counted = !reconcile.isLocked)
                coroutineContext.ensureActive()
                // One timestamp is shared by every confirmation in this pass.
                val now = nowEpochMs()
                result.settlement.forEach { current ->
                    if (row(current.peer)?.takeIf { it.exchangeId == current.exchange }?.reserved == true) {
                        publishRevoked(current.peer, current.exchange, Internet.REVOKING)
                    } else {
                        coroutineContext.ensureActive()
                        db.trustedPeerDao().confirmAcceptedProof(
                            current.peer,
                            current.modulus,
                            current.electionSha256Hex,
                            current.ledgerSequence,
                            now,
                        )
                    }
                }
                // A failure is kept only for a peer whose row has no accepted proof and is not
                // revoked; kept failures are removed from the pending set.
                val failed = result.failures.filter { row(it.peer)?.let { c -> c.proofAcceptedModulusSha256 == null && c.proofSequence == null && c.proofAcceptedAtEpochMs == null && !c.isRevoked } == true }
                    .map { it.peer }
                    .toSet()
                result.copy(failures = failed, pendingPeers = result.pendingPeers.filterTo(linkedSetOf()) { it !in failed }, accepted = accepted)
            }
            opportunity2
        } finally {
            // The lock is released on timeout and on exceptions too.
            reconcile.unlock()
        }
    }
}
