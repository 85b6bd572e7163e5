/*
 * Runs the scanning side of a QR pairing exchange: it checks a scanned QR, signs a request for it,
 * and turns the host's reply into a trusted peer record. start() parses the QR, rejects this
 * device's own QR or a role that is not the opposite of the host's, and either reuses a saved
 * intent for the same exchange and host or persists a new row holding the request and the wrapped
 * QR. resume() and complete() look that row up by request id. complete() re-checks the row against
 * the unwrapped QR, verifies the response, and stores the wrapped long-term key in a single
 * store.complete call. Every path goes through store, and complete() needs a row written by an
 * earlier start().
 */
package video.pose.app.interval

import video.pose.core.pairing.MintedPairing
import video.pose.core.pairing.PairingV2Identity
import video.pose.core.pairing.PairingV2Qr
import video.pose.core.pairing.PairingV2Role
import video.pose.core.pairing.PairingV2Wire
import video.pose.core.util.toBase64

internal class RoomPairingV2Scanner(
    private val store: RoomPairingScannerIntentStore,
    private val scanner: PairingV2Identity,
    private val wrapQr: (String) -> String,
    private val unwrapQr: (String) -> String,
    private val wrapLtk: (String) -> String,
    private val nowEpochMs: () -> Long,
    private val offerCurrent: suspend (String) -> Boolean = { true },
) {
    // Returns Ready with the request to send, or Invalid, Conflict or AlreadyCompleted without
    // writing anything new.
    suspend fun start(scannedQrUri: String, scannerRole: PairingV2Role): Start {
        val qr = PairingV2Wire.parseQr(scannedQrUri) ?: return Start.Invalid
        if (qr.hostDeviceId == scanner.deviceId || scannerRole != qr.hostRole.opposite()) return Start.Invalid
        // A second scan of the same QR goes through savedStart instead of minting a second
        // request, so it gets the same requestId back with newlySaved = false.
        store.intentFor(qr.exchangeId, qr.hostDeviceId)?.let { return savedStart(it, qr, scannerRole) }
        val requestWire = PairingV2Wire.createRequest(qr, scanner, scannerRole)
        // The request id is read back by routing the wire just built, so the stored id is the one
        // a recipient would parse from it.
        val requestId = checkNotNull(PairingV2Wire.requestRouting(requestWire)?.requestId) {
            "locally generated pairing request is not canonical"
        }
        // Only the wrapped form of the QR is stored, and resume() and complete() later need
        // unwrapQr to reverse it.
        val wrappedQr = wrapQr(scannedQrUri).also {
            require(it.isNotBlank()) { "pairing QR wrapper returned blank" }
        }
        val row = PairingScannerIntentRow(
            requestId = requestId,
            exchangeId = qr.exchangeId,
            scannerDeviceId = scanner.deviceId,
            hostDeviceId = qr.hostDeviceId,
            hostPublicSpkiBase64 = qr.hostPublicSpkiBase64,
            requestWire = requestWire,
            qrWrapped = wrappedQr,
            createdAt = nowEpochMs(),
        )
        return when (val result = store.persistIntent(row)) {
            is RoomPairingScannerIntentStore.Result.Stored -> Start.Ready(
                requestId,
                result.requestWire,
                result.newlySaved,
            )
            // A conflicting write means another intent may have claimed this exchange and host
            // first, so the stored winner is checked as if it had been found up front.
            RoomPairingScannerIntentStore.Result.Conflict -> {
                val winner = store.intentFor(qr.exchangeId, qr.hostDeviceId)
                if (winner == null) Start.Conflict else savedStart(winner, qr, scannerRole)
            }
            is RoomPairingScannerIntentStore.Result.Completed -> error("persistIntent completed a pairing")
        }
    }

    suspend fun resume(requestId: String): Start {
        val row = store.intent(requestId) ?: return Start.Invalid
        if (row.scannerDeviceId != scanner.deviceId) return Start.Invalid
        // A stored responseWire marks the intent as finished, so the QR is not parsed again.
        if (row.responseWire != null) return Start.AlreadyCompleted
        // resume() receives no scanner role (unlike start()), so the expected role
        // is derived from the stored QR: the scanner plays the opposite of the
        // QR's host role. A missing or malformed stored QR yields Conflict.
        val qr = PairingV2Wire.parseQr(unwrapQr(row.qrWrapped ?: return Start.Conflict))
            ?: return Start.Conflict
        return savedStart(row, qr, qr.hostRole.opposite())
    }

    suspend fun complete(
        requestId: String,
        responseWire: String,
        authenticatedMailboxSenderId: String? = null,
    ): Completion {
        val row = store.intent(requestId) ?: return Completion.Invalid
        if (row.scannerDeviceId != scanner.deviceId) return Completion.Invalid
        // When the transport authenticates who sent the response, that sender must be the host
        // recorded at scan time.
        if (
            authenticatedMailboxSenderId != null &&
            authenticatedMailboxSenderId != row.hostDeviceId
        ) {
            return Completion.Invalid
        }
        // Completing twice with the same response reports Stored(false), and a different response
        // for a finished intent reports Conflict.
        row.responseWire?.let {
            return if (it == responseWire) Completion.Stored(false) else Completion.Conflict
        }
        val qr = PairingV2Wire.parseQr(unwrapQr(row.qrWrapped ?: return Completion.Conflict))
            ?: return Completion.Conflict
        // Derive the expected scanner role from the stored QR, as resume() does.
        if (!matches(row, qr, qr.hostRole.opposite())) return Completion.Conflict
        // Minted exchanges must still be current offers according to offerCurrent, which accepts
        // everything unless the constructor is given another check.
        if (MintedPairing.isMinted(row.exchangeId) && !offerCurrent(row.exchangeId)) {
            return Completion.Conflict
        }
        // A response that does not verify against this QR and stored request yields Invalid, while
        // a mismatch with saved state yields Conflict.
        val peer = PairingV2Wire.verifyResponse(
            qr = qr,
            requestWire = row.requestWire,
            responseWire = responseWire,
        ) ?: return Completion.Invalid
        // Provenance is "managed" for minted exchange ids and "legacy" otherwise, and pairedAt
        // comes from the injected clock.
        val trusted = TrustedPeerRow(
            peerDeviceId = peer.peerDeviceId,
            peerPublicSpkiBase64 = peer.peerPublicSpkiBase64,
            ltkWrapped = wrapLtk(peer.ltkBase64).also {
                require(it.isNotBlank()) { "pairing LTK wrapper returned blank" }
            },
            peerPlatform = peer.peerPlatform,
            displayName = peer.peerName,
            pairedAt = nowEpochMs(),
            provenance = if (MintedPairing.isMinted(peer.exchangeId)) "managed" else "legacy",
            exchangeId = peer.exchangeId,
        )
        // The store writes the response and the trusted peer together, and newlyCompleted is false
        // when it had already recorded this completion.
        return when (val result = store.complete(requestId, responseWire, trusted)) {
            is RoomPairingScannerIntentStore.Result.Completed ->
                Completion.Stored(result.newlyCompleted)
            RoomPairingScannerIntentStore.Result.Conflict -> Completion.Conflict
            is RoomPairingScannerIntentStore.Result.Stored -> error("complete stored a request")
        }
    }

    private fun savedStart(
        row: PairingScannerIntentRow,
        qr: PairingV2Qr,
        role: PairingV2Role,
    ): Start = when {
        // Identity fields are checked before completion state, so a row for another scanner, host,
        // exchange or host key gives Conflict even if it is finished.
        row.scannerDeviceId != scanner.deviceId ||
            row.hostDeviceId != qr.hostDeviceId ||
            row.exchangeId != qr.exchangeId ||
            row.hostPublicSpkiBase64 != qr.hostPublicSpkiBase64 -> Start.Conflict
        row.responseWire != null -> Start.AlreadyCompleted
        else -> {
            // The re-scanned QR must serialize to the same URI as the stored one, so any changed
            // field, including createdAt, gives Conflict.
            val originalQr = PairingV2Wire.parseQr(unwrapQr(row.qrWrapped ?: return Start.Conflict))
                ?: return Start.Conflict
            if (
                originalQr.toUri() != qr.toUri() ||
                !matches(row, qr, role)
            ) {
                Start.Conflict
            } else {
                Start.Ready(row.requestId, row.requestWire, newlySaved = false)
            }
        }
    }

    /** [role] is the caller-expected scanner role (explicit in start(), derived
     *  opposite(qr.hostRole) in resume()/complete()), so an intent from the
     *  wrong scanner role fails closed. The request must also re-verify under
     *  that role. */
    private fun matches(
        row: PairingScannerIntentRow,
        qr: PairingV2Qr,
        role: PairingV2Role,
    ): Boolean = row.exchangeId == qr.exchangeId &&
        row.hostDeviceId == qr.hostDeviceId &&
        row.hostPublicSpkiBase64 == qr.hostPublicSpkiBase64 &&
        role == qr.hostRole.opposite() &&
        // The caller-expected role must equal the role the signed request
        // verifies under, so the original request is verified again and its
        // identity and role are compared with this scanner's.
        PairingV2Wire.verifyRequest(qr, row.requestWire, qr.createdAt)?.let { verified ->
            verified.requestId == row.requestId &&
                verified.scannerDeviceId == scanner.deviceId &&
                verified.scannerPublicSpkiBase64 == scanner.keyPair.publicSpki.toBase64() &&
                verified.scannerRole == role
        } == true

    // Ready.newlySaved is true only when the store reports that start() has just persisted this
    // row.
    sealed interface Start {
        data class Ready(
            val requestId: String,
            val requestWire: String,
            val newlySaved: Boolean,
        ) : Start
        data object AlreadyCompleted : Start
        data object Invalid : Start
        data object Conflict : Start
    }

    // Invalid means the request id, scanner, sender or response did not check out, and Conflict
    // means stored state or the offer check disagreed.
    sealed interface Completion {
        data class Stored(val newlyCompleted: Boolean) : Completion
        data object Invalid : Completion
        data object Conflict : Completion
    }
}
