/*
 * Reports whether the QR currently offered for the routing's exchange equals the given QR,
 * compared by URI.
 */
package video.pose.app.interval

import video.pose.core.pairing.PairingV2Qr
import video.pose.core.pairing.PairingV2RequestRouting

internal suspend fun offeredQrMatches(
    offeredQr: PairingV2Qr?,
    offerQr: suspend (String) -> PairingV2Qr?,
    routing: PairingV2RequestRouting,
): Boolean {
    // A null QR never matches; a null result from offerQr also fails the comparison.
    if (offeredQr == null) return false
    return offerQr(routing.exchangeId)?.toUri() == offeredQr.toUri()
}
