/*
 * Holds this device's id, name, platform and P-256 key pair for pairing.
 */
package video.pose.core.pairing

import video.pose.core.crypto.P256KeyPair

class PairingV2Identity(
    val deviceId: String,
    val displayName: String,
    val platform: String,
    val keyPair: P256KeyPair,
)
