/*
 * Carries a host's pairing offer and turns it into a posevideo URI, such as for a QR code.
 */
package video.pose.core.pairing

import video.pose.core.util.toBase64Url

class PairingV2Qr(
    val exchangeId: String,
    val hostDeviceId: String,
    val hostPublicSpkiBase64: String,
    val hostRole: PairingV2Role,
    val createdAt: Long,
    val secretBase64: String,
) {
    /**
     * Builds the fields with qrFields, joins them with encodeOrdered, then passes the UTF-8 bytes
     * through toBase64Url into the d parameter.
     */
    fun toUri(): String =
        "posevideo://pair-v2?d=${encodeOrdered(qrFields(this)).encodeToByteArray().toBase64Url()}"

    // Leaves out the public key and the secret
    override fun toString(): String =
        "PairingV2Qr(exchangeId=$exchangeId, hostDeviceId=$hostDeviceId, hostRole=$hostRole, createdAt=$createdAt)"
}
