/*
 * Holds the camera's side of a single QR pairing: it makes a secret, publishes it in a PairingQr
 * and answers at most one request with a signed accept. handleRequest validates a request under a
 * lock, derives a per-request key from the secret, camera id and the claimed rider id, then checks
 * the signature. It then derives a long-term key from the secret and two nonces and records the
 * request with its response. After one success, that same envelope gets the stored response again
 * and any other gets SECRET_USED; acceptsReplay tests for that repeat, and every failure returns a
 * null pairing with a reject envelope.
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

class CameraPairingSession constructor(
    val cameraId: String,
    val cameraName: String,
    val cameraPublicKeySpki: String,
    val label: String,
    issuedAt: Long,
    val secret: ByteArray = Crypto.randomBytes(32),
    val localPlatform: String = "android",
) {
    /**
     * Built once at construction from the base64 secret and issuedAt; all expiry checks measure
     * from this issuedAt.
     */
    val qr: PairingQr = PairingQr(
        cameraId = cameraId,
        cameraPubKey = cameraPublicKeySpki,
        label = label,
        secret = toBase64(secret),
        issuedAt = issuedAt,
    )
    // Guards [accepted].
    private val claimLock = Lock()
    /**
     * The first accepted request, paired with the pairing and signed response returned for it;
     * null until a request succeeds and never cleared afterwards.
     */
    private var accepted: Pair<Envelope, Pair<Pairing?, Envelope>>? = null

    /** True if [envelope] is the request already accepted and the QR (five-minute lifetime) hasn't expired. */
    fun acceptsReplay(envelope: Envelope, now: Long): Boolean {
        // Valid through issuedAt plus 300000 ms: with issuedAt 1000, now 301000 passes (difference
        // 300000) and 301001 fails.
        if (now - qr.issuedAt > 300_000L) return false
        claimLock.impl.lock()
        try {
            return accepted?.first == envelope
        } finally {
            claimLock.impl.unlock()
        }
    }

    fun handleRequest(envelope: Envelope, now: Long): Pair<Pairing?, Envelope> {
        claimLock.impl.lock()
        try {
            // Expiry is checked before the replay lookup, so after five minutes even the accepted
            // request gets EXPIRED instead of its stored response.
            if (now - qr.issuedAt > 300_000L) return reject(now, envelope, "EXPIRED")
            // A repeat of the accepted envelope (compared with ==) gets the identical stored
            // response with the same message id rather than a new pairing, so the secret yields
            // only one pairing.
            accepted?.let { (first, response) ->
                return if (first == envelope) response else reject(now, envelope, "SECRET_USED")
            }
            if (envelope.type != MessageType.PAIR_REQUEST) return reject(now, envelope, "BAD_REQUEST")
            val request = runCatching {
                MessageCodec.json.decodeFromJsonElement(PairRequestPayload.serializer(), envelope.payload)
            }.getOrElse { return reject(now, envelope, "BAD_REQUEST") }
            // The sender must match the payload's rider id, because that id goes into the key
            // derivation below.
            if (request.riderDeviceId != envelope.senderDeviceId) return reject(now, envelope, "IDENTITY_MISMATCH")
            // Protocol version 1 must be among the versions the requester lists.
            if (1 !in request.supportedVersions) return reject(now, envelope, "VERSION_MISMATCH")
            val key = PairingKeys.pairingKey(secret, cameraId, request.riderDeviceId)
            // The key depends on the claimed rider id, so a request signed for a different id
            // fails here.
            if (!EnvelopeAuth.verify(envelope, key)) return reject(now, envelope, "AUTH_FAILED")
            // A fresh camera nonce for this request; it is returned in the accept payload and goes
            // into the long-term key after the rider nonce.
            val cameraNonce = Crypto.randomBytes(16)
            val ltk = PairingKeys.ltk(
                secret,
                fromBase64(request.riderNonce),
                cameraNonce,
                cameraId,
                request.riderDeviceId,
            )
            val pairing = Pairing(
                request.riderDeviceId,
                DeviceRole.RIDER,
                request.riderPublicKey,
                request.riderName,
                toBase64(ltk),
                now,
                now,
                request.platform,
            )
            // The accept is signed with the same per-request key and stored only after every check
            // passes, so a rejected request never spends the secret.
            return Envelope(
                type = MessageType.PAIR_ACCEPT,
                messageId = Ids.message(),
                senderDeviceId = cameraId,
                sentAt = now,
                seq = 1L,
                inReplyTo = envelope.messageId,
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
            ).let { response -> pairing to EnvelopeAuth.sign(response, key) }
                .also { result -> accepted = envelope to result }
        } finally {
            claimLock.impl.unlock()
        }
    }

    /**
     * Rejects are unsigned, carry only the reason code, and point back to the request's messageId;
     * their pairing half is always null.
     */
    private fun reject(now: Long, request: Envelope, reason: String) =
        null to Envelope(
            type = MessageType.PAIR_REJECT,
            messageId = Ids.message(),
            senderDeviceId = cameraId,
            sentAt = now,
            seq = 1L,
            inReplyTo = request.messageId,
            payload = MessageCodec.json.encodeToJsonElement(
                PairRejectPayload.serializer(),
                PairRejectPayload(reason),
            ) as JsonObject,
        )
}
