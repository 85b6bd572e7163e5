package video.pose.app.pairing

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.interval.RoomPairingV2MailboxBridge

/**
 * Runs every stage once per call, each bounded by its own slice of the total timeout, and reports
 * what was sent, drained and failed.
 */
internal suspend fun CoroutineScope.opportunity(
    owner: ProductionPairingOwner, totalTimeoutMillis: Long, maxPages: Int
): ProductionPairingOwner.Opportunity {
    val sliceTimeout =
        (totalTimeoutMillis / ProductionPairingOwner.Stage.entries.size).coerceAtLeast(1L)
    // Recovery gets one slice; if it times out, the stages still run with whatever state it
    // reached.
    withTimeoutOrNull(sliceTimeout) { owner.recoverAndRefresh() }
    // withTimeoutOrNull returns null for its own timeout only; this rethrows if the caller itself
    // was cancelled.
    currentCoroutineContext().ensureActive()
    val credential = owner.credential()
    // Without a credential no stage runs and no failures are reported.
    if (credential.isNullOrBlank()) {
        owner.refreshLocalProgress(ProductionPairingOwner.Internet.WAITING_CREDENTIAL)
        return ProductionPairingOwner.Opportunity(0, RoomPairingV2MailboxBridge.DrainReport(0L,
            closed = false,
            payloads = 0,
            changed = 0), 0)
    }
    var attempts = 0
    var proofPackets = 0
    var drain = RoomPairingV2MailboxBridge.DrainReport(0L,
        closed = false,
        payloads = 0,
        changed = 0)
    val failures = LinkedHashMap<ProductionPairingOwner.Stage, ProductionPairingOwner.Failure>()
    val stages = ProductionPairingOwner.Stage.entries
    val firstStage = owner.firstStage
    // Rotates the starting stage by one per call, so a stage that keeps timing out does not always
    // hold up the same later stages.
    owner.firstStage = (owner.firstStage + 1) % stages.size
    // A total smaller than the stage count would divide to 0; it is raised to 1 ms.
    val stageTimeout = (totalTimeoutMillis / stages.size).coerceAtLeast(1L)
    for (offset in stages.indices) {
        val stage = stages[(firstStage + offset) % stages.size]
        val completed = withTimeoutOrNull(stageTimeout) {
            when (stage) {
                ProductionPairingOwner.Stage.PEER_TRANSPORT -> owner.establishPeerTransport()
                ProductionPairingOwner.Stage.SCANNER_OFFER -> {
                    clearFailure(failures, stage)
                    if (owner.scannerOfferCurrent.invoke(credential)) attempts += owner.publishScannerOffers(maxPages)
                }

                ProductionPairingOwner.Stage.JOINER_CLAIM -> owner.publishJoinerClaim()
                ProductionPairingOwner.Stage.SELECTED_PEERS -> owner.publishSelectedPeers(maxPages)
                ProductionPairingOwner.Stage.MAILBOX_DRAIN -> owner.drainMailbox(maxPages)
                    .also { drain = drain.plus(it) }
                ProductionPairingOwner.Stage.OTHERSIDE_JOIN -> owner.oppositePresent.invoke()
                ProductionPairingOwner.Stage.PAIR_PROOF -> owner.sendJoinerDirectPairingProof()
                    .also { if (it) proofPackets += 1 }
                ProductionPairingOwner.Stage.CURRENT_MAC -> owner.sendDirectCurrent()
                ProductionPairingOwner.Stage.STABLE_PROJECTION -> through<RoomRoomBootstrapSideEffect> {
                    owner.run()
                }

                ProductionPairingOwner.Stage.SIGNED_MEMORY_VOTE -> through<RoomLifecycleSideEffect.SendStableMemoryVote> { owner.run() }
                ProductionPairingOwner.Stage.TRUSTED_MEMORY_ACK -> through<RoomLifecycleSideEffect.SendTrustedMemoryAck> { owner.run() }
                ProductionPairingOwner.Stage.JOINER_AUDIENCE_SUBMISSION -> through<RoomLifecycleSideEffect.SubmitJoinerAudienceVote> { owner.run() }
                // The peer transport is rebuilt only when the audience vote reports true, and its
                // outcome is filed under PEER_TRANSPORT.
                ProductionPairingOwner.Stage.OFFERER_AUDIENCE_VOTE -> if (through<RoomLifecycleSideEffect.VoteScannerExpectedAudience> { owner.run() } == true) {
                    via(
                        ProductionPairingOwner.Stage.PEER_TRANSPORT,
                        failures
                    ) { owner.establishPeerTransport() }
                }

                ProductionPairingOwner.Stage.COVERED_PEER_REFRESH -> owner.refreshCoveredContactBeacon(
                    maxPages
                )

                ProductionPairingOwner.Stage.ADJACENCY_REFRESH -> owner.broadcastAdjacencyRefresh(
                    maxPages
                )

                ProductionPairingOwner.Stage.RECOVERY_TRANSPORT -> through<RoomLifecycleSideEffect.PublishPeerRecoveryTransport> { owner.run() }
                ProductionPairingOwner.Stage.RECOVERY_CURRENT -> through<RoomLifecycleSideEffect.SendPeerRecoveryCurrent> { owner.run() }
                ProductionPairingOwner.Stage.LIFECYCLE -> owner.performPairingLifecycle()
                // Any adjacency refresh sent here clears an ADJACENCY_REFRESH failure from earlier
                // in this call.
                ProductionPairingOwner.Stage.COMPLETION_OBLIGATIONS -> owner.broadcastAdjacencyRefresh(
                    maxPages
                ).also { if (it > 0) clearFailure(failures, ProductionPairingOwner.Stage.ADJACENCY_REFRESH) }
            }
            // Returning true makes null mean only that the slice expired.
            true
        }
        if (completed == null) {
            failures[stage] = ProductionPairingOwner.Failure.SLICE_TIMEOUT
        }
        currentCoroutineContext().ensureActive()
    }
    return ProductionPairingOwner.Opportunity(attempts, drain, proofPackets, failures)
}

internal suspend fun failed(
    failures: LinkedHashMap<ProductionPairingOwner.Stage, ProductionPairingOwner.Failure>, stage: ProductionPairingOwner.Stage, error: Exception
) {
    // Inner timeouts are recorded as failures; any other cancellation, or cancellation of this
    // coroutine, propagates.
    if (error is CancellationException) {
        if (error !is TimeoutCancellationException) throw error
        currentCoroutineContext().ensureActive()
        failures[stage] = ProductionPairingOwner.Failure.TRANSPORT_TIMEOUT
    } else {
        failures[stage] = ProductionPairingOwner.Failure.FAILED
    }
}

private suspend fun recoverOnce(
    completed: MutableMap<String, Boolean>, owner: ProductionPairingOwner, stableKey: String
): Boolean {
    // A cached false is returned too, so each key is tried at most once.
    completed[stableKey]?.let { return it }
    // Recorded as false first so a peer whose recovery fails is not tried again.
    completed[stableKey] = false
    val recovered = owner.recoverRevocations(stableKey)
    completed[stableKey] = recovered
    return recovered
}
