/*
 * Binds a canonical command string to a P-256 signature over a fixed context prefix followed by
 * that string. issue encodes and signs a command, then verifies its own proof and requires the
 * parsed result to equal the input. verifiedCommand parses first, then checks the signature
 * against the given public key, turning any exception into null.
 */
package video.pose.core.interval

import kotlinx.serialization.Serializable
import video.pose.core.crypto.Crypto
import video.pose.core.crypto.P256KeyPair
import video.pose.core.util.fromBase64
import video.pose.core.util.toBase64

@Serializable
data class PreviewIssuerProof(
    val canonicalCommand: String,
    val signatureBase64: String,
) {
    /**
     * Parses [canonicalCommand] and returns it only if the signature over it verifies
     * against [publicSpki]; any failure yields null.
     */
    fun verifiedCommand(publicSpki: ByteArray): PreviewCommand? =
        runCatching {
            val command = PreviewCommandWire.decode(canonicalCommand)
            val valid =
                Crypto.verifyP256(publicSpki, signedBytes(canonicalCommand), signatureBase64.fromBase64())
            if (valid) command else null
        }.getOrNull()

    companion object {
        // The trailing NUL character ends the context, so the signed message is this prefix
        // immediately followed by the canonical command text.
        const val CONTEXT = "pose.video/issuer-command/cmaf-preview-v1\u0000"

        fun signedBytes(canonical: String): ByteArray =
            CONTEXT.encodeToByteArray() + canonical.encodeToByteArray()

        fun issue(command: PreviewCommand, key: P256KeyPair): PreviewIssuerProof {
            val canonical = PreviewCommandWire.encode(command)
            val proof =
                PreviewIssuerProof(
                    canonicalCommand = canonical,
                    signatureBase64 = Crypto.signP256(key.privatePkcs8, signedBytes(canonical)).toBase64(),
                )
            require(proof.verifiedCommand(key.publicSpki) == command)
            return proof
        }
    }
}
