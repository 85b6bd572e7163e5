package video.pose.app.pairing

import kotlinx.coroutines.flow.StateFlow
import video.pose.app.interval.RoomPairingV2Scanner

class ProductionPairingOwner(
    private val progress: StateFlow<Map<String, PeerProgress>>,
) {
    enum class Stage { SCANNER, MAILBOX, REVOCATIONS, PROOFS }

    /**
     * Only Result carries a Start; Stale has none to read.
     */
    sealed interface Scan {
        data class Result(val start: RoomPairingV2Scanner.Start) : Scan
        data object Stale : Scan
    }

    enum class Internet {
        WAITING_CREDENTIAL,
        WAITING_PROOF,
        OWN_PROOF_ACCEPTED,
        READY,
        REVOKING,
        REVOKED,
        UNKNOWN,
    }

    /**
     * Both trailing flags default to false; only an explicit argument marks a hook failure or
     * retirement.
     */
    data class PeerProgress(
        val peer: String,
        val exchange: String,
        val locallyTrusted: Boolean,
        val internet: Internet,
        val revocationHookFailed: Boolean = false,
        val retiring: Boolean = false,
    )

}
