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
import video.pose.core.pairing.PairingV2Identity
import video.pose.core.pairing.PairingV2Qr
import video.pose.core.pairing.PairingV2Role
import video.pose.core.pairing.PairingV2Wire

class ProductionPairingOwner(
    internal val db: PoseV2Database,
    val identity: PairingV2Identity,
    internal val credential: () -> String,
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
    enum class Internet {
        WAITING_CREDENTIAL,
        WAITING_PROOF,
        OWN_PROOF_ACCEPTED,
        READY,
        REVOKING,
        REVOKED,
        UNKNOWN
    }

    companion object { const val PAGE = 32 }
    internal var firstStage = 0
    // Volatile so a change made on one thread is seen by readers on other threads without taking a
    // lock.
    @Volatile private var mounted = false
    private var scannerGeneration = 0L
    val membershipOffers: MembershipOffersSource get() = offers
    val withdrawals = IssuerWithdrawals(
        db, identity.deviceId, incomingWithdrawal, outgoingWithdrawal, republish
    )
    private val settlement = PairingSettlement(db, identity.deviceId, diagnostics)
    private val progressLock = Any()
    private val mutableProgress = MutableStateFlow<Map<String, PeerProgress>>(emptyMap())
    val progress: StateFlow<Map<String, PeerProgress>> = mutableProgress.asStateFlow()

    // Holds the QR the host currently admits; null once the host is closed.
    internal val admission = PairingHostAdmission()
    internal val intents = RoomPairingScannerIntentStore(db)
    private val scanner = RoomPairingV2Scanner(
        intents, identity, wrap, unwrap, wrap, nowEpochMs, ::offerCurrent
    )
    private val host = RoomPairingV2Host(
        RoomPairingAcceptanceStore(db), identity, wrap, nowEpochMs, admission, beforeHostCommit
    )
    // The bridge shares the same intent store, scanner and host as this owner, so mailbox traffic
    // and direct calls act on one state.
    internal val bridge = RoomPairingV2MailboxBridge(identity.deviceId, mailbox, intents, scanner, host)
    private val scannerBoundary = Mutex()
    private val reconcile = Mutex()
    internal var scannerAfter = ""; internal var peersAfter = ""; internal var revocationsAfter = ""
    private val settling = Mutex()
    private val waitingFor = ConcurrentHashMap<String, String>()

    fun hostQr() = admission.snapshot()

    suspend fun openHost(role: PairingV2Role): PairingV2Qr {
        // The QR is stamped with the injected clock, so tests can fix its time through nowEpochMs.
        val qr = PairingV2Wire.createQr(identity, role, nowEpochMs())
        // Replacing the admitted QR means any earlier QR is no longer the one requests are checked
        // against.
        admission.replace(qr)
        return qr
    }

    suspend fun closeHost() {
        admission.replace(null)
    }

    suspend fun receiveRequest(wire: String, mailboxSender: String? = null): RoomPairingV2Host.Result {
        // The admitted QR is read once here, so a request is judged against whichever QR is
        // admitted at the moment of receipt, even if openHost or closeHost runs meanwhile.
        val result = host.receive(wire, admission.snapshot(), mailboxSender)
        // A newly accepted request starts progress tracking for the scanning peer.
        if (result is RoomPairingV2Host.Result.Reply && result.newlyAccepted) {
            // If no routing can be read from the wire, an accepted request starts no progress
            // tracking.
            PairingV2Wire.requestRouting(wire)?.let { routing ->
                publishCurrent(routing.scannerDeviceId, initialInternet(), routing.exchangeId)
            }
        }
        return result
    }

    // Serialized by scannerBoundary so concurrent opens each get a distinct, strictly increasing
    // generation; the first call returns 1.
    suspend fun openScanner(): Long = scannerBoundary.withLock {
        scannerGeneration += 1
        scannerGeneration
    }
}
