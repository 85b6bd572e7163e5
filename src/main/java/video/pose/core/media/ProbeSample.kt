package video.pose.core.media

/**
 * One access unit: its presentation time, its size, and whether it is a sync frame.
 */
data class ProbeSample(
    val ptsUs: Long,
    val sizeBytes: Int,
    val sync: Boolean,
)
