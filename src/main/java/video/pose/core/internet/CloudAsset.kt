/*
 * Serializable record of a cloud asset: its identifier, byte size and SHA-256 hash.
 */
package video.pose.core.internet

import kotlinx.serialization.Serializable

@Serializable data class CloudAsset(
    val assetId: String,
    val size: Long,
    val sha256: String,
)
