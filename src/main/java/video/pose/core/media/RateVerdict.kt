package video.pose.core.media

/** CBR: average within tolerance of target; VBR: average ≤1.2x and peak ≤2x. */
data class RateVerdict(
    val passed: Boolean,
    val averageBps: Long,
    val peakOneSecondBps: Long,
    val idrBurstRatio: Double,
    val reason: String?,
)
