/*
 * Serializable record holding a device's id, role, name and public key string.
 */
package video.pose.core.model

import kotlinx.serialization.Serializable
import video.pose.core.protocol.DeviceRole

@Serializable
data class Device(
    val deviceId: String,
    val role: DeviceRole,
    val name: String,
    val publicKeySpki: String,
)
