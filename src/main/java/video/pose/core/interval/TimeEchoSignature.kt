package video.pose.core.interval

import kotlinx.serialization.Serializable
import video.pose.core.crypto.Crypto
import video.pose.core.crypto.P256KeyPair
import video.pose.core.util.fromBase64
import video.pose.core.util.toBase64

/** Signs and verifies time echoes with the rider's P-256 identity key. */
object TimeEchoSignature {
    /** Domain separator prepended to the signed payload. */
    const val SIGNATURE_CONTEXT = "pose.video/time-echo/recording-intervals-v4\u0000"

    @Serializable
    private data class Signed(
        val nonce: String, val cameraId: String, val riderId: String,
        val riderBootId: String, val riderElapsedMs: Long,
    )

    /**
     * The signed bytes are the context plus strict JSON of five echo fields. The signature is not
     * among them, so signing and verifying hash the same bytes.
     */
    fun signedBytes(echo: TimeEcho): ByteArray = SIGNATURE_CONTEXT.encodeToByteArray() + V2Json.strict.encodeToString(
        Signed.serializer(), Signed(echo.nonce, echo.cameraId, echo.riderId, echo.riderBootId, echo.riderElapsedMs),
    ).encodeToByteArray()

    /** Signs the echo and rejects a key pair whose public half does not verify the result. */
    fun sign(echo: TimeEcho, riderIssuerKey: P256KeyPair): TimeEcho {
        val signed = echo.copy(
            signatureBase64 = null,
        ).let { it.copy(signatureBase64 = Crypto.signP256(riderIssuerKey.privatePkcs8, signedBytes(it)).toBase64()) }
        /**
         * Checks the fresh signature against the public half, so a key pair whose halves do not
         * match fails here.
         */
        require(verify(signed, riderIssuerKey.publicSpki)) { "rider identity key mismatch" }
        return signed
    }

    fun verify(echo: TimeEcho, riderPublicSpki: ByteArray): Boolean =
        runCatching {
            // A missing signature, or anything thrown while decoding or verifying, yields false.
            echo.signatureBase64?.let { Crypto.verifyP256(riderPublicSpki, signedBytes(echo), it.fromBase64()) } ?: false
        }.getOrDefault(false)
}
