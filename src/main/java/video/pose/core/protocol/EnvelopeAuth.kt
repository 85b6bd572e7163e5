/*
 * Signs and checks the per-frame MAC on an Envelope. sign and verify both reduce the envelope,
 * with auth removed, to canonical JSON bytes through canonicalBytes, then MAC those bytes under
 * the key and the connection nonce. sign stores the MAC as Base64 in auth. verify recomputes it
 * and compares it with the decoded auth in constant time.
 */
package video.pose.core.protocol

import kotlinx.serialization.json.JsonObject
import video.pose.core.crypto.CanonicalJson
import video.pose.core.crypto.Crypto
import video.pose.core.util.fromBase64
import video.pose.core.util.toBase64

/**
 * Compute and verify the per-frame HMAC carried in Envelope.auth.
 * HMAC-SHA256(key, connection_nonce ++ canonical(envelope without auth))
 */
object EnvelopeAuth {
    val ZERO_NONCE: ByteArray = ByteArray(16)

    fun canonicalBytes(envelope: Envelope): ByteArray {
        // Auth is cleared and its key dropped, so the MAC never covers its own value. Hashing a
        // signed copy therefore gives the same bytes as hashing the unsigned one.
        val el = MessageCodec.json.encodeToJsonElement(Envelope.serializer(), envelope.copy(auth = null)) as JsonObject
        val noAuth = JsonObject(el.filterKeys { it != "auth" })
        return CanonicalJson.encodeBytes(noAuth)
    }

    fun sign(envelope: Envelope, key: ByteArray, connectionNonce: ByteArray = ZERO_NONCE): Envelope {
        val mac = Crypto.hmacSha256(key, connectionNonce, canonicalBytes(envelope))
        return envelope.copy(auth = mac.toBase64())
    }

    fun verify(envelope: Envelope, key: ByteArray, connectionNonce: ByteArray = ZERO_NONCE): Boolean {
        val provided = envelope.auth ?: return false
        val expected = Crypto.hmacSha256(key, connectionNonce, canonicalBytes(envelope))
        // Auth text that is not valid Base64 makes verify return false instead of throwing.
        val got = runCatching { provided.fromBase64() }.getOrNull() ?: return false
        return Crypto.constantTimeEquals(expected, got)
    }
}
