/*
 * Holds a device id, name and encoded key pair, which kotlinx.serialization can encode.
 */
package video.pose.core.store

import kotlinx.serialization.Serializable

@Serializable
data class DeviceIdentity(
    val deviceId: String,
    val name: String,
    val publicKeySpki: String,
    val privateKeyPkcs8: String,
)
