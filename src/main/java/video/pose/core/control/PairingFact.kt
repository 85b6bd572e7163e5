/*
 * Holds a peer's exchange id and key fingerprint as a record that compares by value.
 */
package video.pose.core.control

data class PairingFact(
    val peer: String,
    val exchangeId: String,
    val peerKeyFingerprint: String,
)
