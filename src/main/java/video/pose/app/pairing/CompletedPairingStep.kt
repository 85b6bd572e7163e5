/*
 * Runs one pass of a single pairing stage and reports through the caller's shared holders. The
 * scanner stage sends queued requests, mailbox drains the bridge, revocations recovers pending
 * peers, and proofs publishes a status for each trusted peer. Owner cursors advance row by row and
 * reset to empty after a short page. Errors go into the failures map, and both return statements
 * yield true.
 */
package video.pose.app.pairing

import kotlin.jvm.internal.Ref
import video.pose.app.interval.RoomPairingV2MailboxBridge

/**
 * The Ref holders and maps belong to the caller, so counts, the drain report and recorded failures
 * stay readable after run.
 */
internal class CompletedPairingStep(
    private val stage: ProductionPairingOwner.Stage,
    private val maxPages: Int,
    private val mail: Ref.ObjectRef<RoomPairingV2MailboxBridge.DrainReport>,
    private val owner: ProductionPairingOwner,
    private val failures: LinkedHashMap<ProductionPairingOwner.Stage, ProductionPairingOwner.Failure>,
    private val proofPeers: Ref.IntRef,
    private val attempts: Ref.IntRef,
    private val revocationResults: MutableMap<String, Boolean>,
) {
    suspend fun run(): Boolean {
        try {
            when (stage) {
                ProductionPairingOwner.Stage.SCANNER -> {
                    var complete = false
                    // Fetches at most maxPages pages of 32 rows. With maxPages 3 and pages of 32
                    // then 10 rows, the third iteration does nothing.
                    repeat(maxPages) {
                        if (!complete) {
                            val rows = owner.intents.pendingPage(owner.scannerAfter, 32)
                            rows.forEach { row ->
                                try {
                                    owner.bridge.sendRequest(row.requestId)
                                    // Counts only sends that did not throw.
                                    attempts.element++
                                } catch (error: Exception) {
                                    failed(failures, stage, error)
                                } finally {
                                    // Runs in finally, so a row whose send failed is still passed
                                    // and not fetched again this pass.
                                    owner.scannerAfter = row.requestId
                                }
                            }
                            // A short page means the cursor reached the end; start over next time.
                            complete = rows.size < 32
                            if (complete) owner.scannerAfter = ""
                        }
                    }
                }
                ProductionPairingOwner.Stage.MAILBOX -> {
                    // The drain report replaces any earlier one.
                    mail.element = owner.bridge.drainBatch(
                        owner.admission.snapshot(),
                        maxPages = maxPages,
                        offerQr = ProductionPairingOwnerOfferQrRef(owner)::invoke,
                    )
                    // A nonzero failed count marks the stage failed even though no exception was
                    // thrown.
                    if (mail.element.failed > 0) {
                        failures[stage] = ProductionPairingOwner.Failure.FAILED
                    }
                }
                // Unlike the scanner, this stage handles a single page per run.
                ProductionPairingOwner.Stage.REVOCATIONS -> {
                    val page = owner.db.pairingRevocationDao().pendingPeers(
                        owner.revocationsAfter,
                        32,
                    )
                    page.forEach { deviceId ->
                        try {
                            // The same revocationResults map is passed to the proofs stage's
                            // calls.
                            recoverOnce(revocationResults, owner, deviceId)
                        } catch (error: Exception) {
                            failed(failures, stage, error)
                        } finally {
                            owner.revocationsAfter = deviceId
                        }
                    }
                    if (page.size < 32) {
                        owner.revocationsAfter = ""
                    }
                }
                ProductionPairingOwner.Stage.PROOFS -> {
                    val rows = owner.db.trustedPeerDao().newWorkPage(owner.peersAfter, 32)
                    rows.forEach { row ->
                        proofPeers.element++
                        try {
                            if (recoverOnce(revocationResults, owner, row.peerDeviceId)) {
                                owner.publishProof(row)
                            } else {
                                // A false recovery result publishes REVOKING instead of a proof.
                                owner.publishCurrent(
                                    row.peerDeviceId,
                                    ProductionPairingOwner.Internet.REVOKING,
                                )
                            }
                        } catch (error: Exception) {
                            failed(failures, stage, error)
                            // After an error the peer's published state becomes UNKNOWN.
                            owner.publishCurrent(
                                row.peerDeviceId,
                                ProductionPairingOwner.Internet.UNKNOWN,
                            )
                        } finally {
                            owner.peersAfter = row.peerDeviceId
                        }
                    }
                    if (rows.size < 32) {
                        owner.peersAfter = ""
                    }
                }
            }
            return true
        } catch (error: Exception) {
            // Catches errors that no per-row handler covers, such as a page fetch or drainBatch
            // throwing.
            failed(failures, stage, error)
            return true
        }
    }
}
