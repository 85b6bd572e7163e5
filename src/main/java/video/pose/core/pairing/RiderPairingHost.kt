/*
 * Answers pairing requests from camera devices that scanned this rider's QR code, returning a
 * Pairing plus a reply envelope. Each request is checked for age, type, identity and a signature
 * under a key derived from the QR secret and both device ids. Results are cached per camera under
 * one lock, so an identical retry gets the very same reply, while any other request from that
 * camera is rejected.
 */
package video.pose.core.pairing

import kotlinx.serialization.json.JsonObject
import video.pose.core.crypto.Crypto
import video.pose.core.model.Pairing
import video.pose.core.protocol.DeviceRole
import video.pose.core.protocol.Envelope
import video.pose.core.protocol.EnvelopeAuth
import video.pose.core.protocol.MessageCodec
import video.pose.core.protocol.MessageType
import video.pose.core.protocol.PairAcceptPayload
import video.pose.core.protocol.PairRejectPayload
import video.pose.core.protocol.PairRequestPayload
import video.pose.core.util.Ids
import video.pose.core.util.Lock
import video.pose.core.util.fromBase64
import video.pose.core.util.toBase64

/**
 * Rider side host behind a shown pairing QR. Each camera device is accepted once;
 * a repeat of the same request gets the same response, any other request from that
 * camera is rejected as already claimed. The QR is valid for five minutes.
 */
class RiderPairingHost(
    val riderId: String,
    val riderName: String,
    val riderPublicKeySpki: String,
    issuedAt: Long,
    val secret: ByteArray = Crypto.randomBytes(32),
    label: String = riderName,
    val localPlatform: String = "android",
) {
    /**
     * Its issuedAt starts the five-minute window that both acceptsReplay and handleRequest check.
     */
    val qr: PairingQr = PairingQr(
        cameraId = riderId,
        cameraPubKey = riderPublicKeySpki,
        label = label,
        secret = secret.toBase64(),
        issuedAt = issuedAt,
        role = "RIDER",
    )

    /**
     * Guards both claimed and accepted, so the duplicate check and the insert in handleRequest
     * happen as one step.
     */
    private val claimedLock = Lock()
    private val claimed = mutableSetOf<String>()
    /**
     * Keyed by camera device id: the original request envelope and the exact result returned for
     * it, reused for retries.
     */
    private val accepted = mutableMapOf<String, Pair<Envelope, Pair<Pairing?, Envelope>>>()
    val claims: Set<String> get() = claimedLock.withLock { claimed.toSet() }

    /**
     * Example: with issuedAt 1_000_000, now 1_300_000 is still in time (difference 300_000) while
     * 1_300_001 is not; the envelope must also equal the one stored for its sender.
     */
    fun acceptsReplay(envelope: Envelope, now: Long): Boolean = now - qr.issuedAt <= 300_000L && claimedLock.withLock { accepted[envelope.senderDeviceId]?.first == envelope }

    fun handleRequest(envelope: Envelope, now: Long): Pair<Pairing?, Envelope> {
        if (now - qr.issuedAt > 300_000L) return reject(envelope, now, "EXPIRED")
        if (envelope.type != MessageType.PAIR_REQUEST) return reject(envelope, now, "BAD_REQUEST")
        // A payload that fails to decode becomes a BAD_REQUEST reply instead of an exception.
        val req = runCatching {
            MessageCodec.json.decodeFromJsonElement(PairAcceptPayload.serializer(), envelope.payload)
        }.getOrNull() ?: return reject(envelope, now, "BAD_REQUEST")
        if (req.cameraDeviceId != envelope.senderDeviceId) return reject(envelope, now, "IDENTITY_MISMATCH")
        // Derived from the QR secret, the requesting device id and this rider's id; the same key
        // later signs the accept reply.
        val key = PairingKeys.pairingKey(secret, req.cameraDeviceId, riderId)
        if (!EnvelopeAuth.verify(envelope, key)) return reject(envelope, now, "AUTH_FAILED")
        return claimedLock.withLock {
            // An equal envelope gets the cached pairing and signed reply back, with the same rider
            // nonce and ltk; a different one from the same camera is refused.
            accepted[req.cameraDeviceId]?.let { (previous, response) ->
                return if (previous == envelope) response else reject(envelope, now, "ALREADY_CLAIMED")
            }
            val riderNonce = Crypto.randomBytes(16)
            val ltk = PairingKeys.ltk(
                secret,
                req.cameraNonce.fromBase64(),
                riderNonce,
                req.cameraDeviceId,
                riderId,
            )
            val pairing = Pairing(
                peerDeviceId = req.cameraDeviceId,
                peerRole = DeviceRole.CAMERA,
                peerPublicKeySpki = req.cameraPublicKey,
                peerName = req.cameraName,
                ltk = ltk.toBase64(),
                createdAt = now,
                lastSeenAt = now,
                peerPlatform = req.platform,
            )
            val accept = Envelope(
                type = MessageType.PAIR_ACCEPT,
                messageId = Ids.message(),
                senderDeviceId = riderId,
                sentAt = now,
                seq = 1,
                inReplyTo = envelope.messageId,
                payload = MessageCodec.json.encodeToJsonElement(
                    PairRequestPayload.serializer(),
                    PairRequestPayload(
                        riderId,
                        riderPublicKeySpki,
                        riderNonce.toBase64(),
                        riderName,
                        platform = localPlatform,
                    ),
                ) as JsonObject,
            )
            (pairing to EnvelopeAuth.sign(accept, key)).also {
                // Recorded only after signing has finished, so a failure above leaves the camera
                // unclaimed.
                accepted[req.cameraDeviceId] = envelope to it
                claimed += req.cameraDeviceId
            }
        }
    }

    /**
     * Rejections carry no pairing, name the request they answer through inReplyTo, and have the
     * reason code as their only payload.
     */
    private fun reject(request: Envelope, now: Long, reason: String): Pair<Pairing?, Envelope> = null to Envelope(
        type = MessageType.PAIR_REJECT,
        messageId = Ids.message(),
        senderDeviceId = riderId,
        sentAt = now,
        seq = 1,
        inReplyTo = request.messageId,
        payload = MessageCodec.json.encodeToJsonElement(
            PairRejectPayload.serializer(),
            PairRejectPayload(reason),
        ) as JsonObject,
    )
}
