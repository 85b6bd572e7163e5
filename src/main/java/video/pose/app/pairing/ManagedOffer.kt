/*
 * Holds one offer: its peer, exchange id, host flag and QR text.
 */
package video.pose.app.pairing

data class ManagedOffer(
    val peer: String,
    val exchangeId: String,
    val host: Boolean,
    val qr: String,
)
