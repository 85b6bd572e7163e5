/*
 * Plain immutable holder for VerifiedPairingV2Request: each field is a constructor value returned
 * unchanged, and being internal it can be created only inside this module.
 */
package video.pose.core.pairing

internal class VerifiedPairingV2RequestImpl(
    override val exchangeId: String,
    override val requestId: String,
    override val hostDeviceId: String,
    override val scannerDeviceId: String,
    override val scannerPublicSpkiBase64: String,
    override val scannerRole: PairingV2Role,
    override val scannerPlatform: String,
    override val scannerName: String,
    override val scannerNonceBase64: String,
    override val requestWire: String,
) : VerifiedPairingV2Request
