package video.pose.core.store

import kotlinx.serialization.Serializable

/**
 * An intent to forget one paired peer.
 */
@Serializable
data class PairingForgetIntent(
    val peerDeviceId: String,
    val proof: String,
    val createdAt: Long,
    val exchangeId: String,
)
