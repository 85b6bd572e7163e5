/*
 * Hosts the answering side of a version-2 QR pairing exchange, turning a scanner's request wire
 * into a reply wire while recording the new trusted peer. A request is first checked for routing,
 * answered from a previously recorded reply when one exists, then verified against either the live
 * QR or an offered minted QR. Verification, response creation and LTK wrapping happen before the
 * admission gate is entered. The final write is delegated to the acceptance store through the
 * admission commit callbacks.
 */
package video.pose.app.interval

import video.pose.app.pairing.PairingHostAdmission
import video.pose.core.pairing.MintedPairing
import video.pose.core.pairing.PairingV2Identity
import video.pose.core.pairing.PairingV2Qr
import video.pose.core.pairing.PairingV2Wire
import video.pose.core.util.toBase64

/**
 * The injected clock supplies the acceptance and pairing timestamps, and wrapLtk must return a
 * non-blank wrapped key.
 */
internal class RoomPairingV2Host(
    private val store: RoomPairingAcceptanceStore,
    private val host: PairingV2Identity,
    private val wrapLtk: (String) -> String,
    private val nowEpochMs: () -> Long,
    private val admission: PairingHostAdmission = PairingHostAdmission(),
    private val beforeCommit: suspend () -> Unit = {},
) {
    // Reply carries the wire to send back; newlyAccepted is false for replays of an already
    // recorded request.
    sealed interface Result {
        data class Reply(val wire: String, val newlyAccepted: Boolean) : Result
        data object Conflict : Result
        data object Invalid : Result
    }

    suspend fun replaceQr(qr: PairingV2Qr) {
        admission.replace(qr)
    }

    // A null authenticatedMailboxSenderId skips the sender check; offerStillCurrent is consulted
    // only on the offered-QR path.
    suspend fun receive(
        requestWire: String,
        liveQr: PairingV2Qr?,
        authenticatedMailboxSenderId: String? = null,
        offeredQr: PairingV2Qr? = null,
        offerStillCurrent: suspend () -> Boolean = { true },
    ): Result {
        val routing = PairingV2Wire.requestRouting(requestWire) ?: return Result.Invalid
        if (routing.hostDeviceId != host.deviceId) return Result.Invalid
        // When the mailbox authenticated a sender, it must be the scanner named inside the
        // request.
        if (authenticatedMailboxSenderId != null &&
            authenticatedMailboxSenderId != routing.scannerDeviceId
        ) {
            return Result.Invalid
        }

        // Replays are answered before any QR matching, so a retransmitted request still gets its
        // stored reply after the QR changes.
        store.recordedResponse(host.deviceId, requestWire)?.let {
            return Result.Reply(it, newlyAccepted = false)
        }

        // The live QR counts only if it names this exchange, this host and this host's current
        // public key.
        val activeQr = liveQr?.takeIf {
            it.exchangeId == routing.exchangeId &&
                it.hostDeviceId == host.deviceId &&
                it.hostPublicSpkiBase64 == toBase64(host.keyPair.publicSpki)
        }
        val exactOfferedQr = activeQr == null
        // A fallback offered QR must pass the same checks and also carry a minted exchange id.
        val exactQr = activeQr ?: offeredQr?.takeIf {
            it.exchangeId == routing.exchangeId &&
                it.hostDeviceId == host.deviceId &&
                it.hostPublicSpkiBase64 == toBase64(host.keyPair.publicSpki) &&
                MintedPairing.isMinted(it.exchangeId)
        } ?: return Result.Invalid
        // This single timestamp is reused for acceptedAt and pairedAt.
        val at = nowEpochMs()
        // An exact offered request is verified as of its QR's creation time
        // rather than now, so legacy QR advertise generations need not survive
        // process death.
        val parseAt = if (exactOfferedQr) exactQr.createdAt else at
        val verified = PairingV2Wire.verifyRequest(
            qr = exactQr,
            requestWire = requestWire,
            hostNowEpochMs = parseAt,
        ) ?: return Result.Invalid
        val response = PairingV2Wire.createResponse(
            qr = exactQr,
            verified = verified,
            host = host,
        )
        val peer = response.peer
        val wrappedLtk = wrapLtk(peer.ltkBase64)
        // A blank wrapper result throws here, before anything is persisted.
        require(wrappedLtk.isNotBlank()) { "pairing LTK wrapper returned blank" }
        // The hook runs after all verification work and before the admission gate.
        beforeCommit()

        // The admission gate passes live to this callback, which captures the verified response
        // and wrapped key.
        suspend fun commitAccepted(live: Boolean): Result {
            if (!live) {
                // No longer live: only an already recorded reply for this
                // request is returned, otherwise the request is invalid.
                store.recordedResponse(host.deviceId, requestWire)
                    ?.let { return Result.Reply(it, newlyAccepted = false) }
                return Result.Invalid
            }
            val acceptance = PairingAcceptanceRow(
                exchangeId = exactQr.exchangeId,
                peerDeviceId = peer.peerDeviceId,
                peerPublicSpkiBase64 = peer.peerPublicSpkiBase64,
                requestWire = requestWire,
                responseWire = response.responseWire,
                acceptedAt = at,
            )
            // Provenance is "managed" for minted exchange ids, so the offered path always records
            // "managed".
            val peerRow = TrustedPeerRow(
                peerDeviceId = peer.peerDeviceId,
                peerPublicSpkiBase64 = peer.peerPublicSpkiBase64,
                ltkWrapped = wrappedLtk,
                peerPlatform = peer.peerPlatform,
                displayName = peer.peerName,
                exchangeId = exactQr.exchangeId,
                pairedAt = at,
                provenance = if (MintedPairing.isMinted(exactQr.exchangeId)) {
                    "managed"
                } else {
                    "legacy"
                },
            )
            return when (
                val result = store.persistVerifiedReply(
                    acceptance = acceptance,
                    peer = peerRow,
                    localHostDeviceId = host.deviceId,
                )
            ) {
                is RoomPairingAcceptanceStore.Result.Stored -> {
                    // The reply uses the wire and flag reported by the store, not the locally
                    // created response.
                    Result.Reply(result.responseWire, result.newlyAccepted)
                }
                RoomPairingAcceptanceStore.Result.Conflict -> Result.Conflict
            }
        }

        // The live QR is committed directly, while an offered QR is committed only through
        // offerStillCurrent.
        return if (activeQr != null) {
            admission.commit(activeQr) { live -> commitAccepted(live) }
        } else {
            admission.commitOffered(offerStillCurrent) { live ->
                commitAccepted(live)
            }
        }
    }
}
