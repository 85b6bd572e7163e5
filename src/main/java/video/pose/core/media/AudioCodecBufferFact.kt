/*
 * Records one codec buffer's facts; only the framed AU count and first AU ordinal may be null.
 */
package video.pose.core.media

data class AudioCodecBufferFact(
    val codecEpoch: String,
    val payloadBytes: Long,
    val presentationUs: Long,
    val codecConfig: Boolean,
    val endOfStream: Boolean,
    val framedAuCount: Int?,
    val firstAuOrdinal: Long?,
    val codecConfigDigest: String,
)
