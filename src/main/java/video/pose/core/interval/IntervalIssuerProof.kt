/*
 * Wraps an interval command as canonical wire text plus a DER P-256 signature stored as Base64.
 * issue encodes and signs the command, then verifies its own output; verifiedCommand repeats that
 * decode-and-verify for a given issuer public key.
 */
package video.pose.core.interval

import kotlinx.serialization.Serializable
import video.pose.core.crypto.Crypto
import video.pose.core.crypto.P256KeyPair
import video.pose.core.util.fromBase64
import video.pose.core.util.toBase64

@Serializable
data class IntervalIssuerProof(
    val canonicalCommand: String,
    val signatureBase64: String,
) {
    constructor(
        canonicalCommand: String,
        signatureDer: ByteArray,
    ) : this(canonicalCommand, signatureDer.toBase64())

    val signatureDer: ByteArray
        get() = signatureBase64.fromBase64()

    /**
     * Returns null when decoding fails, the signature does not verify, or anything throws, so
     * callers get one result for all bad input.
     */
    fun verifiedCommand(issuerPublicSpki: ByteArray): IntervalCommand? = runCatching {
        val command = IntervalCommandWire.decode(canonicalCommand)
        command.takeIf {
            Crypto.verifyP256(
                issuerPublicSpki,
                signedBytes(canonicalCommand),
                signatureDer,
            )
        }
    }.getOrNull()

    companion object {
        const val SIGNATURE_CONTEXT = "pose.video/issuer-command/recording-intervals-v4\u0000"
        private const val STAGE_E_PREFIX = "{\"protocolVersion\":\"recording-intervals-e1\""

        fun issue(
            command: IntervalCommand,
            issuerKey: P256KeyPair,
        ): IntervalIssuerProof {
            val canonical = IntervalCommandWire.encode(command)
            val proof = IntervalIssuerProof(
                canonicalCommand = canonical,
                signatureDer = Crypto.signP256(issuerKey.privatePkcs8, signedBytes(canonical)),
            )
            // Fails if the key pair's halves do not match or the encoding does not decode back to
            // an equal command.
            require(proof.verifiedCommand(issuerKey.publicSpki) == command) { "issuer identity key mismatch" }
            return proof
        }

        // Text starting with the e1 prefix is signed under the e1 context; all other text is
        // signed under SIGNATURE_CONTEXT, which keeps the two from verifying as each other.
        fun signedBytes(canonicalCommand: String): ByteArray =
            if (canonicalCommand.startsWith(STAGE_E_PREFIX)) {
                "pose.video/issuer-command/recording-intervals-e1\u0000"
            } else {
                SIGNATURE_CONTEXT
            }.encodeToByteArray() + canonicalCommand.encodeToByteArray()
    }
}
