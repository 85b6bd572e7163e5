/*
 * Serializable session greeting carrying the device role, a connection nonce and the device name;
 * omitted capabilities fall back to HelloCapabilities.DEFAULT, and the other optional fields
 * default to null.
 */
package video.pose.core.protocol

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is required because EncodeDefault is part of the experimental serialization API.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class SessionHelloPayload(
    val role: DeviceRole,
    val connectionNonce: String,
    val deviceName: String,
    val capabilities: List<String> = HelloCapabilities.DEFAULT,
    val sessionState: String? = null,
    val lanService: LanService? = null,
    // Written only when present, even if the format encodes defaults.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val sessionStatus: SessionStatusPayload? = null,
)
