/*
 * Drives one pairing attempt from the camera side against a rider's scanned QR. The QR secret,
 * camera id and rider id give a per-attempt key. buildRequest signs one request envelope with that
 * key and caches it. handleResponse checks a reply against the cached request, then derives a
 * long-term key from the secret and both nonces. buildRequest must run before handleResponse,
 * because a reply is matched by inReplyTo against the cached request's messageId, and a lock
 * guards that cached request across threads.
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

class CameraPairingClient(
    val cameraId: String,
    val cameraName: String,
    val cameraPublicKeySpki: String,
    val label: String,
    val qr: PairingQr,
    val localPlatform: String = "android",
) {
    /**
     * The rider's device id is the QR's displayer id; it feeds the key derivation and both
     * identity checks in handleResponse.
     */
    val riderId: String
        get() = qr.displayerId
    private val secret = fromBase64(qr.secret)
    /**
     * One random nonce per client instance: it is sent in the request and reused in the long-term
     * key, so rebuilt requests and the later key all share this value.
     */
    private val cameraNonce = Crypto.randomBytes(16)
    /**
     * Derived once at construction; the same key signs the request and verifies the reply.
     */
    private val key = PairingKeys.pairingKey(secret, cameraId, riderId)
    private var request: Envelope? = null
    private val requestLock = Lock()

    /** A rider QR stays usable for five minutes after issue and must support protocol version 1. */
    fun isUsable(now: Long): Boolean =
        qr.isRiderQr && now - qr.issuedAt <= 300_000L && 1 in qr.supportedVersions

    /**
     * Every call after the first returns the same signed envelope, so a resend keeps its message
     * id and the reply's inReplyTo still matches; only the first call's now becomes sentAt.
     */
    fun buildRequest(now: Long): Envelope {
        requestLock.impl.lock()
        try {
            return request ?: Envelope(
                type = MessageType.PAIR_REQUEST,
                messageId = Ids.message(),
                senderDeviceId = cameraId,
                sentAt = now,
                seq = 1L,
                cameraId = cameraId,
                payload = MessageCodec.json.encodeToJsonElement(
                    PairAcceptPayload.serializer(),
                    PairAcceptPayload(
                        cameraId,
                        cameraPublicKeySpki,
                        toBase64(cameraNonce),
                        cameraName,
                        localPlatform,
                    ),
                ) as JsonObject,
            ).let { EnvelopeAuth.sign(it, key).also { signed -> request = signed } }
        } finally {
            requestLock.impl.unlock()
        }
    }

    /**
     * Checks run in a fixed order (type, reply id, signature, payload decode, identities), and the
     * first failure decides the reason string.
     */
    fun handleResponse(envelope: Envelope, now: Long): Result {
        if (envelope.type == MessageType.PAIR_REJECT) {
            // A reject whose payload won't decode still yields Rejected, with REJECTED as the
            // reason.
            val reason = runCatching {
                MessageCodec.json.decodeFromJsonElement(PairRejectPayload.serializer(), envelope.payload).reason
            }.getOrDefault("REJECTED")
            return Result.Rejected(reason)
        }
        if (envelope.type != MessageType.PAIR_ACCEPT) return Result.Rejected("BAD_RESPONSE")
        val inReplyTo = envelope.inReplyTo
        requestLock.impl.lock()
        val requestId = try {
            request?.messageId
        } finally {
            requestLock.impl.unlock()
        }
        // A reply that answers any message id other than the cached request's is refused as
        // BAD_RESPONSE.
        if (inReplyTo != requestId) return Result.Rejected("BAD_RESPONSE")
        // The signature is checked with the per-attempt key before any payload field is used.
        if (!EnvelopeAuth.verify(envelope, key)) return Result.Rejected("AUTH_FAILED")
        val accept = runCatching {
            MessageCodec.json.decodeFromJsonElement(PairRequestPayload.serializer(), envelope.payload)
        }.getOrElse { return Result.Rejected("BAD_RESPONSE") }
        // Both the envelope sender and the payload's rider id must equal the QR's displayer id,
        // and the payload key must equal the QR's displayer key.
        if (envelope.senderDeviceId != riderId) return Result.Rejected("IDENTITY_MISMATCH")
        if (accept.riderDeviceId != riderId || accept.riderPublicKey != qr.displayerPubKey) {
            return Result.Rejected("IDENTITY_MISMATCH")
        }
        // The camera nonce is passed before the rider nonce here; argument order is an input to
        // the derivation.
        val ltk = PairingKeys.ltk(secret, cameraNonce, fromBase64(accept.riderNonce), cameraId, riderId)
        // now is passed for both timestamp arguments of the new Pairing, and the long-term key is
        // stored as base64.
        return Result.Paired(
            Pairing(
                accept.riderDeviceId,
                DeviceRole.RIDER,
                accept.riderPublicKey,
                accept.riderName,
                toBase64(ltk),
                now,
                now,
                accept.platform,
            ),
        )
    }

    /**
     * Outcome of handleResponse: either a Pairing to keep or a reason code string.
     */
    sealed interface Result {
        data class Paired(val pairing: Pairing) : Result
        data class Rejected(val reason: String) : Result
    }
}
