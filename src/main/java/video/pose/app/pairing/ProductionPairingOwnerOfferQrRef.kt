/*
 * Turns the owner's suspending offerQr lookup by exchangeId into a callable object.
 */
package video.pose.app.pairing

import video.pose.core.pairing.PairingV2Qr

internal class ProductionPairingOwnerOfferQrRef(private val receiver: ProductionPairingOwner) {
    suspend operator fun invoke(exchangeId: String): PairingV2Qr? = receiver.offerQr(exchangeId)
}
