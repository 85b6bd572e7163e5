package video.pose.core.pairing

/** A handshake envelope and the peer it came from. */
data class PairingMail(val from: String, val envelope: String)
