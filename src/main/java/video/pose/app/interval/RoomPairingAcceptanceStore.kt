/*
 * Stores a verified pairing reply together with its trusted peer in one Room transaction, and
 * replays the stored response when the same request arrives again. persistVerifiedReply validates
 * its arguments first, then checks in turn for an existing acceptance, a revocation of the
 * exchange, a held channel offer for minted exchanges, and the peer's enrollment state, and only
 * then writes anything. recordedResponse finds a prior acceptance through routing fields parsed
 * from the request wire.
 */
package video.pose.app.interval

import androidx.room.withTransaction
import video.pose.core.pairing.MintedPairing
import video.pose.core.pairing.PairingV2Wire

internal class RoomPairingAcceptanceStore(
    private val db: PoseV2Database,
) {
    suspend fun persistVerifiedReply(
        acceptance: PairingAcceptanceRow,
        peer: TrustedPeerRow,
        localHostDeviceId: String,
    ): Result {
        require(acceptance.exchangeId.isNotBlank())
        require(acceptance.peerDeviceId.isNotBlank())
        // The two rows must name the same device, exchange and key, and the peer must not be
        // revoked; any mismatch throws IllegalArgumentException before the database is touched.
        require(
            acceptance.peerDeviceId == peer.peerDeviceId &&
                acceptance.exchangeId == peer.exchangeId &&
                acceptance.peerPublicSpkiBase64 == peer.peerPublicSpkiBase64 &&
                peer.revokedAt == null,
        )
        require(peer.ltkWrapped.isNotBlank())
        require(acceptance.requestWire.isNotBlank())
        require(acceptance.responseWire.isNotBlank())
        // The limit counts UTF-8 bytes, not characters, so a wire of multi-byte text reaches
        // 16,384 with fewer characters.
        require(
            acceptance.requestWire.encodeToByteArray().size <= MAX_WIRE_BYTES &&
                acceptance.responseWire.encodeToByteArray().size <= MAX_WIRE_BYTES,
        )
        return db.withTransaction {
            val dao = db.trustedPeerDao()
            val existing = dao.acceptance(acceptance.exchangeId, acceptance.peerDeviceId)
            if (existing != null) {
                // Repeating the same request with the same key returns the first stored response
                // with newlyAccepted false; a different request under the same exchange and device
                // is a Conflict.
                return@withTransaction if (
                    existing.requestWire == acceptance.requestWire &&
                    existing.peerPublicSpkiBase64 == acceptance.peerPublicSpkiBase64
                ) {
                    Result.Stored(existing.responseWire, newlyAccepted = false)
                } else {
                    Result.Conflict
                }
            }
            if (
                db.pairingRevocationDao()
                    .byExchange(peer.peerDeviceId, peer.exchangeId) != null
            ) {
                return@withTransaction Result.Conflict
            }
            // A minted exchange is accepted only while this host holds a channel offer for that
            // exchange and peer.
            if (MintedPairing.isMinted(acceptance.exchangeId)) {
                val held = db.channelDao()
                    .offerHeld(
                        owner = localHostDeviceId,
                        exchangeId = acceptance.exchangeId,
                        peer = acceptance.peerDeviceId,
                        host = true,
                    )
                if (!held) return@withTransaction Result.Conflict
            }
            val enrolled = dao.byId(peer.peerDeviceId)
            // An enrolled peer may only be re-paired with the same key, under a new exchange, once revoked.
            if (
                enrolled != null &&
                (
                    enrolled.peerPublicSpkiBase64 != peer.peerPublicSpkiBase64 ||
                        enrolled.exchangeId == acceptance.exchangeId ||
                        enrolled.revokedAt == null
                )
            ) {
                return@withTransaction Result.Conflict
            }
            // Every Conflict path returns before these writes, so a Conflict leaves the database
            // unchanged.
            dao.insertAcceptance(acceptance)
            if (enrolled == null) dao.insert(peer) else dao.updatePeer(peer)
            Result.Stored(acceptance.responseWire, newlyAccepted = true)
        }
    }

    sealed interface Result {
        data class Stored(
            val responseWire: String,
            val newlyAccepted: Boolean,
        ) : Result

        data object Conflict : Result
    }

    /**
     * Returns null when the wire has no routing, is addressed to another host, or differs from the
     * stored request.
     */
    suspend fun recordedResponse(
        localHostDeviceId: String,
        requestWire: String,
    ): String? {
        val routing = PairingV2Wire.requestRouting(requestWire) ?: return null
        if (routing.hostDeviceId != localHostDeviceId) return null
        return db.trustedPeerDao()
            .acceptance(routing.exchangeId, routing.scannerDeviceId)
            ?.takeIf { it.requestWire == requestWire }
            ?.responseWire
    }

    private companion object {
        const val MAX_WIRE_BYTES = 16_384
    }
}
