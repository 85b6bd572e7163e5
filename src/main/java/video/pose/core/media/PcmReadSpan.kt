package video.pose.core.media

/**
 * One contiguous run of [frameCount] PCM frames read out of physical epoch
 * [physicalEpoch], starting at [firstFrame], in format [formatId].
 */
data class PcmReadSpan(
    val physicalEpoch: String,
    val firstFrame: Long,
    val frameCount: Long,
    val formatId: String,
)
