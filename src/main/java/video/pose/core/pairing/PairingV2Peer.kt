/*
 * Holds what is kept about a paired peer: its ids, base64 public key, name, platform and
 * ltkBase64.
 */
package video.pose.core.pairing

class PairingV2Peer(
    val exchangeId: String,
    val peerDeviceId: String,
    val peerPublicSpkiBase64: String,
    val peerName: String,
    val peerPlatform: String,
    val ltkBase64: String,
)
