/*
 * Signs, verifies and text-encodes envelopes for the internet route with a long-term key, and
 * derives a pairing proof from the same key; sign and verify share NONCE.
 */
package video.pose.core.internet

import video.pose.core.crypto.Crypto
import video.pose.core.protocol.Envelope
import video.pose.core.protocol.EnvelopeAuth
import video.pose.core.protocol.MessageCodec
import video.pose.core.util.toBase64

object InternetEnvelopes {
    // Envelope auth nonce derived from a fixed domain string; both peers derive
    // the same bytes independently.
    val NONCE: ByteArray = Crypto.sha256("pose.video internet route v1".encodeToByteArray()).copyOf(16)

    fun sign(envelope: Envelope, ltk: ByteArray): Envelope =
        EnvelopeAuth.sign(envelope.copy(sentAt = 0L), ltk, NONCE)

    fun verify(envelope: Envelope, ltk: ByteArray): Boolean =
        EnvelopeAuth.verify(envelope, ltk, NONCE)

    fun encode(envelope: Envelope): String = MessageCodec.encode(envelope).decodeToString()

    fun decode(text: String): Envelope? = MessageCodec.decodeOrNull(text.encodeToByteArray())

    fun pairingProof(ltk: ByteArray, a: String, b: String): String {
        // Sorting the ids makes the proof order-independent: (x, y) and (y, x) both HMAC "…|x|y".
        val lo = if (a < b) a else b
        val hi = if (a < b) b else a
        return Crypto.hmacSha256(ltk, "pose.video internet pairing v1|$lo|$hi".encodeToByteArray()).toBase64()
    }
}
