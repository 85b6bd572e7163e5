/*
 * Runs one pairing opportunity: a time-limited preliminary job, then a credential check, then
 * every stage in rotated order, each under its own share of the total timeout. The stages share
 * counters, a drain report, a failure map and per-peer revocation results, which are gathered into
 * the returned Opportunity.
 */
package video.pose.app.pairing

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref
import video.pose.app.interval.RoomPairingV2MailboxBridge

internal suspend fun CoroutineScope.opportunity(
    owner: ProductionPairingOwner, totalTimeoutMillis: Long, maxPages: Int
): ProductionPairingOwner.Opportunity {
    // Each slice is the total divided by the stage count, with a minimum of 1 ms; with 4 stages,
    // 1000 ms gives 250 ms each.
    val sliceTimeout =
        (totalTimeoutMillis / ProductionPairingOwner.Stage.entries.size).coerceAtLeast(1L)
    withTimeoutOrNull(sliceTimeout) { with(ProductionPairingOwnerOpportunityJob(owner)) { invoke() } }
    // withTimeoutOrNull swallows a timeout of the preliminary job, but this still rethrows if the
    // caller was cancelled.
    currentCoroutineContext().ensureActive()
    val credential = owner.credential()
    if (credential.isNullOrBlank()) {
        owner.refreshLocalProgress(ProductionPairingOwner.Internet.WAITING_CREDENTIAL)
        // Without a credential no stage runs, and an Opportunity with all counts at zero is
        // returned.
        return ProductionPairingOwner.Opportunity(0, RoomPairingV2MailboxBridge.DrainReport(0L, false, 0, 0), 0)
    }
    val attempts = Ref.IntRef()
    val proofPeers = Ref.IntRef()
    val drain = Ref.ObjectRef<RoomPairingV2MailboxBridge.DrainReport>().apply {
        element = RoomPairingV2MailboxBridge.DrainReport(0L, false, 0, 0)
    }
    // Each peer's revocation recovery runs at most once per call, across stages.
    val revocationResults = HashMap<String, Boolean>()
    val failures = LinkedHashMap<ProductionPairingOwner.Stage, ProductionPairingOwner.Failure>()
    val stages = ProductionPairingOwner.Stage.entries
    val firstStage = owner.firstStage
    // Advancing firstStage rotates the starting stage across calls; with 3 stages and firstStage
    // 2, this call runs 2, 0, 1.
    owner.firstStage = (owner.firstStage + 1) % stages.size
    val stageTimeout = (totalTimeoutMillis / stages.size).coerceAtLeast(1L)
    for (offset in stages.indices) {
        val stage = stages[(firstStage + offset) % stages.size]
        val completed = withTimeoutOrNull(stageTimeout) {
            CompletedPairingStep(stage, maxPages, drain, owner, failures, proofPeers, attempts, revocationResults).run()
        }
        // A null result means the stage overran its slice; the remaining stages still run.
        if (completed == null) {
            failures[stage] = ProductionPairingOwner.Failure.SLICE_TIMEOUT
        }
        currentCoroutineContext().ensureActive()
    }
    return ProductionPairingOwner.Opportunity(attempts.element, drain.element, proofPeers.element, failures)
}

internal suspend fun failed(
    failures: LinkedHashMap<ProductionPairingOwner.Stage, ProductionPairingOwner.Failure>, stage: ProductionPairingOwner.Stage, error: Exception
) {
    if (error is CancellationException) {
        // Only timeouts are recorded; other cancellations propagate, as does a timeout when this
        // coroutine itself is cancelled.
        if (error !is TimeoutCancellationException) throw error
        currentCoroutineContext().ensureActive()
        failures[stage] = ProductionPairingOwner.Failure.TRANSPORT_TIMEOUT
    } else {
        failures[stage] = ProductionPairingOwner.Failure.FAILED
    }
}

internal suspend fun recoverOnce(
    completed: MutableMap<String, Boolean>, owner: ProductionPairingOwner, stableKey: String
): Boolean {
    completed[stableKey]?.let { return it }
    // Recorded as false first so a peer whose recovery fails is not tried again.
    completed[stableKey] = false
    val recovered = owner.recoverRevocations(stableKey)
    completed[stableKey] = recovered
    return recovered
}
