/*
 * Serializable record pairing a stream's tick timing with optional microsecond bounds.
 */
package video.pose.app.backup

import kotlinx.serialization.Serializable

/**
 * Only ordinal and the four nullable bounds have defaults; decoding needs the other fields.
 */
@Serializable
data class SourceMappingContent(
    val ordinal: Int = 0,
    val streamId: String,
    val startTicks: Long,
    val timescale: Long,
    val durationUs: Long,
    val fromUs: Long? = null,
    val toUs: Long? = null,
    val originEarliestUs: Long? = null,
    val originLatestUs: Long? = null
)
