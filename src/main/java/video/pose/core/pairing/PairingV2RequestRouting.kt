/*
 * Value-compared set of ids that routes one pairing request between host and scanner.
 */
package video.pose.core.pairing

data class PairingV2RequestRouting(
    val exchangeId: String,
    val requestId: String,
    val hostDeviceId: String,
    val scannerDeviceId: String,
)
