/*
 * Serializable request parameters, where any field missing from decoded input takes its default.
 */
package video.pose.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ManifestRequestPayload(
    val sinceRunNumber: Int = 0,
    val includeChunkHashes: Boolean = false,
    val maxCaptures: Int = 1000
)
