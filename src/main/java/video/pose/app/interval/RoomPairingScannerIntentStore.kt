/*
 * Persists pairing scanner intents in Room and completes them into peer rows. persistIntent
 * validates an intent and stores it once. A repeat with identical identity fields and request wire
 * returns the stored wire, while any mismatch is a Conflict. complete must follow persistIntent
 * for the same requestId. It checks the peer against the intent, revocations and held offers, then
 * writes the peer and the response wire together. Both writes run inside one Room transaction, so
 * the lookups and writes cannot interleave with another call.
 */
package video.pose.app.interval

import androidx.room.withTransaction
import video.pose.core.pairing.MintedPairing

internal class RoomPairingScannerIntentStore(
    private val db: PoseV2Database,
) {
    suspend fun intent(requestId: String): PairingScannerIntentRow? =
        db.trustedPeerDao().scannerIntent(requestId)

    suspend fun intentFor(exchangeId: String, hostDeviceId: String): PairingScannerIntentRow? =
        db.trustedPeerDao().scannerIntentFor(exchangeId, hostDeviceId)

    /**
     * The limit is capped at 32, matching the default page size.
     */
    suspend fun pendingPage(after: String = "", limit: Int = 32): List<PairingScannerIntentRow> {
        require(limit in 1..32)
        return db.trustedPeerDao().pendingScannerIntents(after, limit)
    }

    suspend fun persistIntent(intent: PairingScannerIntentRow): Result {
        require(intent.requestId.isNotBlank())
        require(intent.exchangeId.isNotBlank())
        require(intent.scannerDeviceId.isNotBlank())
        require(intent.hostDeviceId.isNotBlank())
        require(intent.scannerDeviceId != intent.hostDeviceId)
        require(intent.hostPublicSpkiBase64.isNotBlank())
        require(!intent.qrWrapped.isNullOrBlank())
        require(intent.responseWire == null)
        // Sizes are counted in UTF-8 bytes, so the 16 * 1024 cap allows 16384 bytes, not 16384
        // characters.
        require(intent.requestWire.encodeToByteArray().size in 1..MAX_WIRE_BYTES)
        require(intent.qrWrapped.encodeToByteArray().size in 1..MAX_WIRE_BYTES)
        return db.withTransaction {
            val dao = db.trustedPeerDao()
            val sameExchange = dao.scannerIntentFor(intent.exchangeId, intent.hostDeviceId)
            // An existing row is looked up first by exchange and host, then by requestId. A hit
            // under either key must match every identity field to count as a replay.
            val sameRequest = sameExchange ?: dao.scannerIntent(intent.requestId)
            if (sameRequest != null) {
                // qrWrapped is not compared, so a replay carrying a different wrapped QR still
                // returns the stored request wire.
                return@withTransaction if (sameRequest.requestId == intent.requestId &&
                    sameRequest.exchangeId == intent.exchangeId &&
                    sameRequest.hostDeviceId == intent.hostDeviceId &&
                    sameRequest.scannerDeviceId == intent.scannerDeviceId &&
                    sameRequest.hostPublicSpkiBase64 == intent.hostPublicSpkiBase64 &&
                    sameRequest.requestWire == intent.requestWire
                ) {
                    Result.Stored(sameRequest.requestWire, newlySaved = false)
                } else {
                    Result.Conflict
                }
            }
            dao.insertScannerIntent(intent)
            Result.Stored(intent.requestWire, newlySaved = true)
        }
    }

    suspend fun complete(
        requestId: String,
        responseWire: String,
        peer: TrustedPeerRow,
    ): Result {
        require(requestId.isNotBlank())
        require(responseWire.encodeToByteArray().size in 1..MAX_WIRE_BYTES)
        require(peer.ltkWrapped.isNotBlank())
        require(peer.revokedAt == null)
        return db.withTransaction {
            val dao = db.trustedPeerDao()
            val intent = dao.scannerIntent(requestId) ?: return@withTransaction Result.Conflict
            if (peer.peerDeviceId != intent.hostDeviceId ||
                peer.peerPublicSpkiBase64 != intent.hostPublicSpkiBase64 ||
                peer.exchangeId != intent.exchangeId
            ) {
                return@withTransaction Result.Conflict
            }
            // A completed intent accepts only the same response wire again and reports it as not
            // newly completed.
            intent.responseWire?.let { existing ->
                return@withTransaction if (existing == responseWire) {
                    Result.Completed(newlyCompleted = false)
                } else {
                    Result.Conflict
                }
            }
            // A revocation recorded for this peer and exchange blocks completion, even if the
            // intent is otherwise valid.
            if (db.pairingRevocationDao().byExchange(peer.peerDeviceId, peer.exchangeId) != null) {
                return@withTransaction Result.Conflict
            }
            // Minted exchanges also need a held offer for this scanner, exchange and host; other
            // exchanges skip this check.
            val generatedOffer = MintedPairing.isMinted(intent.exchangeId)
            if (generatedOffer &&
                !db.channelDao().offerHeld(
                    intent.scannerDeviceId,
                    intent.exchangeId,
                    intent.hostDeviceId,
                    false,
                )
            ) {
                return@withTransaction Result.Conflict
            }
            val existing = dao.byId(peer.peerDeviceId)
            // An existing peer row may only be replaced when it is revoked, has the same public
            // key and came from a different exchange.
            if (existing != null &&
                (existing.peerPublicSpkiBase64 != peer.peerPublicSpkiBase64 ||
                    existing.exchangeId == intent.exchangeId ||
                    existing.revokedAt == null)
            ) {
                return@withTransaction Result.Conflict
            }
            if (existing == null) {
                dao.insert(peer)
            } else {
                dao.updatePeer(peer)
            }
            // qrWrapped is cleared once the response is stored, and that change commits together
            // with the peer write.
            dao.updateScannerIntent(intent.copy(responseWire = responseWire, qrWrapped = null))
            Result.Completed(newlyCompleted = true)
        }
    }

    sealed interface Result {
        data class Stored(val requestWire: String, val newlySaved: Boolean) : Result
        data class Completed(val newlyCompleted: Boolean) : Result
        data object Conflict : Result
    }

    private companion object {
        const val MAX_WIRE_BYTES = 16 * 1024
    }
}
