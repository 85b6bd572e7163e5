package video.pose.app.pairing

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.app.interval.RoomPairingScannerIntentStore
import video.pose.app.interval.RoomPairingV2Scanner
import video.pose.core.pairing.PairingV2Role

class ProductionPairingOwner {

    internal val intents: RoomPairingScannerIntentStore
    internal val credential: () -> String?
    private val scanner: RoomPairingV2Scanner
    private val scannerBoundary = Mutex()
    private var scannerGeneration = 0L

    enum class Internet {
        WAITING_CREDENTIAL,
        WAITING_PROOF,
        OWN_PROOF_ACCEPTED,
        READY,
        REVOKING,
        REVOKED,
        UNKNOWN,
    }

    // Bumping the generation makes any scan started under the old one report Stale.
    suspend fun closeScanner(generation: Long) {
        scannerBoundary.withLock {
            // Only a matching generation bumps, so a late close from an older session cannot end a
            // newer one.
            if (generation == scannerGeneration) {
                scannerGeneration += 1
            }
        }
    }

    suspend fun scan(generation: Long, qr: String, role: PairingV2Role): Scan =
        scannerBoundary.withLock {
            if (generation != scannerGeneration) {
                return Scan.Stale
            }
            // Starting inside the lock means a close cannot slip in between the generation check
            // and the scan.
            Scan.Result(scanner.start(qr, role))
        }

    suspend fun receiveResponse(
        requestId: String,
        wire: String,
        mailboxSender: String? = null,
    ): RoomPairingV2Scanner.Completion {
        val completion = scanner.complete(requestId, wire, mailboxSender)
        // Repeated or unstored completions return without publishing, so a duplicate response
        // never republishes status.
        if (completion !is RoomPairingV2Scanner.Completion.Stored || !completion.newlyCompleted) {
            return completion
        }
        val row = intents.intent(requestId)
        // Without a stored intent nothing is published, though the completion still returns.
        if (row != null) {
            publishCurrent(
                peer = row.hostDeviceId,
                status = initialInternet(),
                expectedExchange = row.exchangeId,
            )
        }
        return completion
    }

    private fun initialInternet(): Internet =
        if (credential().isNullOrBlank()) Internet.WAITING_CREDENTIAL else Internet.WAITING_PROOF
}
