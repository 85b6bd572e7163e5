/*
 * Serializable payload naming one asset by id for transfer control.
 */
package video.pose.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class TransferControlPayload(
    val assetId: String,
)
