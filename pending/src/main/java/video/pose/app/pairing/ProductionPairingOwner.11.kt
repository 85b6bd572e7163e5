package video.pose.app.pairing

import video.pose.app.data.KeystoreCrypto
import video.pose.app.interval.HttpV2PairingMailbox
import video.pose.app.interval.PairingV2MailboxPort
import video.pose.app.interval.RoomPairingV2MailboxBridge
import video.pose.app.media.originals.OriginalsMount
import video.pose.core.pairing.PairingV2Identity

class ProductionPairingOwner internal constructor(
    private val db: PairingStateDatabase,
    private val identity: PairingV2Identity,
    private val credential: () -> String?,
    private val mailbox: PairingV2MailboxPort?,
    private val proofs: PairingProofPort?,
    private val sealCrypto: PreKeySealCrypto? = null,
    private val opening: SealedPeerOpening? = null,
    private val offerDelivery: PairingOfferDelivery? = null,
    private val onRevoked: (suspend (String, String) -> Unit)?,
    private val blockedRecipient: MailboxBlockStore? = null,
    private val beforeAuthorityChange: (String?, String?) -> Unit,
    private val offers: MembershipOffersSource?,
    private val revocationAllowed: () -> Boolean,
    private val unresolvedWith: suspend (String) -> Boolean,
    private val incomingWithdrawal: suspend (String, Long) -> Unit = { _, _ -> },
    private val outgoingWithdrawal: suspend (String) -> Unit = {},
    private val republish: suspend () -> Unit,
    private val diagnostics: (String, Map<String, String>) -> Unit,
) { 
    // Stages of one opportunity; as keys of Opportunity.failures, each stage records at most one
    // failure.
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
     * Outcome of one bounded opportunity: the scanner attempts, the
     * mailbox drain report, the proof peers, and any failure per stage.
     */
    data class Opportunity(val scannerAttempts: Int, val mailbox: RoomPairingV2MailboxBridge.DrainReport, val proofPeers: Int, val failures: Map<Stage, Failure> = emptyMap())

    /**
     * Factory that builds an owner for a mount. The HTTP adapters are
     * created lazily on first use, once per mount, from the record origin.
     */
    companion object { 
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
            // The key pair is read once from the record here and stays fixed for the life of this
            // owner.
            val identity = PairingV2Identity(mount.deviceId, displayName, "android", record.keyPair)
            // Reads mount.record on every call instead of the captured record, so every adapter
            // sends the credential current at request time, not the one present at construction.
            val credential: () -> String? = { mount.record.credential }
            var mailbox: HttpV2PairingMailbox? = null
            var proof: HttpPairingProof? = null
            var pairings: HttpMembershipOffers? = null

            // Each adapter is built once under the mount lock; a missing origin fails with "Required value was null."
            fun mailboxAdapter(): HttpV2PairingMailbox = synchronized(mount) { 
                mailbox ?: HttpV2PairingMailbox(requireNotNull(mount.record.origin) + "/media/v4/pair/v2", credential = { credential().orEmpty() }).also { mailbox = it }
            }

            fun pairingsAdapter(): HttpMembershipOffers = synchronized(mount) { 
                // This base path stops at "/media/v4", unlike the mailbox and proof adapters,
                // which append their own longer paths.
                pairings ?: HttpMembershipOffers(requireNotNull(mount.record.origin) + "/media/v4", mount.deviceId, { credential().orEmpty() }).also { pairings = it }
            }

            fun proofAdapter(): HttpPairingProof = synchronized(mount) { 
                proof ?: HttpPairingProof(requireNotNull(mount.record.origin) + "/media/v4/sync/pairings", credential = { credential().orEmpty() }).also { proof = it }
            }

            // This factory leaves sealCrypto, opening, offerDelivery and blockedRecipient at their
            // null defaults.
            return ProductionPairingOwner(
                db = mount.db,
                identity = identity,
                credential = credential,
                mailbox = PairingV2MailboxPort { mailboxAdapter() },
                proofs = PairingProofPort { proofAdapter() },
                onRevoked = onRevoked,
                beforeAuthorityChange = beforeAuthorityChange,
                offers = RoomMembershipOffers(mount.db, mount.deviceId, MembershipOffersFetch { pairingsAdapter() }, KeystoreCrypto::encrypt, KeystoreCrypto::decrypt),
                revocationAllowed = revocationAllowed,
                unresolvedWith = unresolvedWith,
                incomingWithdrawal = incomingWithdrawal,
                outgoingWithdrawal = outgoingWithdrawal,
                republish = republish,
                diagnostics = diagnostics,
            )
        }
    }
}
