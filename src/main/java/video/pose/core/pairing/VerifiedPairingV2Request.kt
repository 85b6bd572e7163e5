package video.pose.core.pairing

/**
 * Pairing v2 request received from a scanning device, after verification.
 */
interface VerifiedPairingV2Request {
    /**
     * This is a read-only view: every value is a string except the scanner role.
     */
    val exchangeId: String
    val requestId: String
    val hostDeviceId: String
    val scannerDeviceId: String
    val scannerPublicSpkiBase64: String
    val scannerRole: PairingV2Role
    val scannerPlatform: String
    val scannerName: String
    val scannerNonceBase64: String
    val requestWire: String
}
