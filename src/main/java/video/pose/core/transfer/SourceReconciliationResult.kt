package video.pose.core.transfer

/**
 * Holds two counts, restored and removed, each defaulting to zero.
 */
data class SourceReconciliationResult(
    val restored: Int = 0,
    val removed: Int = 0,
)
