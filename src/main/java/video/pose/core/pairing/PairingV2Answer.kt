/*
 * Holds a response wire string together with its PairingV2Peer.
 */
package video.pose.core.pairing

class PairingV2Answer(val responseWire: String, val peer: PairingV2Peer)
