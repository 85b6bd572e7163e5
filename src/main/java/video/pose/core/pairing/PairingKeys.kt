/*
 * Derives 32-byte HKDF-SHA256 keys from the pairing secret: a handshake MAC key, and a long-term
 * key whose input appends both nonces, scanner's first. Both use "cameraId|riderId" as info, so
 * swapped ids give different keys.
 */
package video.pose.core.pairing

import video.pose.core.crypto.Crypto

object PairingKeys {
    /**
     * Distinct salts keep the MAC key and long-term key apart even for identical secret and ids.
     */
    private val PAIRING_SALT = "pose.video/pairing/v1".encodeToByteArray()
    private val LTK_SALT = "pose.video/ltk/v1".encodeToByteArray()

    /** HKDF(secret, "pose.video/pairing/v1", "cameraId|riderId") — binds the handshake MAC to this pair. */
    fun pairingKey(secret: ByteArray, cameraId: String, riderId: String): ByteArray =
        Crypto.hkdfSha256(secret, PAIRING_SALT, "$cameraId|$riderId".encodeToByteArray(), 32)

    /** HKDF(secret ‖ scannerNonce ‖ displayerNonce, "pose.video/ltk/v1", "cameraId|riderId"). */
    fun ltk(
        secret: ByteArray,
        scannerNonce: ByteArray,
        displayerNonce: ByteArray,
        cameraId: String,
        riderId: String,
    ): ByteArray =
        Crypto.hkdfSha256(
            secret + scannerNonce + displayerNonce,
            LTK_SALT,
            "$cameraId|$riderId".encodeToByteArray(),
            32,
        )
}
