/*
 * Runs the scanning side of pairing with a host whose QR was read: it builds one signed request
 * and then checks the host's reply. The QR secret, a per-session nonce and a key derived from the
 * secret and both ids are fixed at construction and shared by both steps. buildRequest should come
 * first, because handleResponse accepts only a reply whose inReplyTo matches the cached request's
 * messageId. A valid accept yields a Pairing whose long-term key mixes the secret, both nonces and
 * both ids.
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

class RiderPairingSession(
    val riderId: String,
    val riderName: String,
    val riderPublicKeySpki: String,
    val qr: PairingQr,
    val localPlatform: String = "android",
) {
    private val secret = qr.secret.fromBase64()
    /**
     * Chosen once, so every resend of the request and the final key use the same nonce.
     */
    private val riderNonce = Crypto.randomBytes(16)
    private val key = PairingKeys.pairingKey(secret, qr.cameraId, riderId)
    private var request: Envelope? = null
    private val requestLock = Lock()

    fun buildRequest(now: Long): Envelope =
        requestLock.withLock {
            // Later calls return the first envelope unchanged, keeping its messageId so a reply to
            // any copy still matches.
            request?.let { return it }
            Envelope(
                type = MessageType.PAIR_REQUEST,
                messageId = Ids.message(),
                senderDeviceId = riderId,
                sentAt = now,
                seq = 1,
                cameraId = qr.cameraId,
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
            ).let { EnvelopeAuth.sign(it, key) }.also { request = it }
        }

    fun handleResponse(envelope: Envelope, now: Long): Result {
        if (envelope.type == MessageType.PAIR_REJECT) {
            // A reject payload that fails to decode still ends the attempt, with the reason
            // REJECTED.
            val reason = runCatching {
                MessageCodec.json.decodeFromJsonElement(PairRejectPayload.serializer(), envelope.payload).reason
            }.getOrNull() ?: "REJECTED"
            return Result.Rejected(reason)
        }
        if (envelope.type != MessageType.PAIR_ACCEPT) return Result.Rejected("BAD_RESPONSE")
        val inReplyTo = envelope.inReplyTo
        val expectedRequestId = requestLock.withLock { request?.messageId }
        // Example: after buildRequest produced messageId m1, an accept with inReplyTo m2 is
        // refused as BAD_RESPONSE before any key work.
        if (inReplyTo != expectedRequestId) return Result.Rejected("BAD_RESPONSE")
        if (!EnvelopeAuth.verify(envelope, key)) return Result.Rejected("AUTH_FAILED")
        val acc = MessageCodec.json.decodeFromJsonElement(PairAcceptPayload.serializer(), envelope.payload)
        if (envelope.senderDeviceId != qr.cameraId) return Result.Rejected("IDENTITY_MISMATCH")
        // The sender, and the payload's device id and public key, must all equal the values the QR
        // named.
        if (acc.cameraDeviceId != qr.cameraId || acc.cameraPublicKey != qr.cameraPubKey) return Result.Rejected("IDENTITY_MISMATCH")
        val camNonce = acc.cameraNonce.fromBase64()
        val ltk = PairingKeys.ltk(secret, riderNonce, camNonce, qr.cameraId, riderId)
        // The ltk is stored Base64-encoded, and createdAt and lastSeenAt both start at now.
        return Result.Paired(
            Pairing(
                peerDeviceId = acc.cameraDeviceId,
                peerRole = DeviceRole.CAMERA,
                peerPublicKeySpki = acc.cameraPublicKey,
                peerName = acc.cameraName,
                ltk = ltk.toBase64(),
                createdAt = now,
                lastSeenAt = now,
                peerPlatform = acc.platform,
            ),
        )
    }

    sealed interface Result {
        data class Paired(
            val pairing: Pairing,
        ) : Result

        data class Rejected(
            val reason: String,
        ) : Result
    }
}
