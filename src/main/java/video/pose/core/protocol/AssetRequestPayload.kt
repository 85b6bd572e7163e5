package video.pose.core.protocol

import kotlinx.serialization.Serializable

/** asset 한 건 요청 payload. */
@Serializable
data class AssetRequestPayload(
    val assetId: String,
)
