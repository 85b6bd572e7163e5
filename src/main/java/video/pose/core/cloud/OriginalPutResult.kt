package video.pose.core.cloud

/** The outcome of one original PUT, with an optional reason. */
data class OriginalPutResult(
    val outcome: OriginalPutOutcome,
    val reason: String? = null,
)
