package video.pose.core.media

// The plan plus every preferred family ruled out before it: each candidate that
// was considered but disqualified, with the reason, in preference order.
data class CodecSelection(
    val plan: StreamPlan?,
    val fallbacks: List<CodecFallback>,
)
