package video.pose.app.album

/**
 * Readiness snapshot: the [state] plus optional progress details
 * (percentage, its [basis], buffered-ahead time and downloaded bytes).
 */
data class ReadyReport(
    val state: ReadyState,
    val progressPct: Int? = null,
    val basis: ProgressBasis? = null,
    val aheadMs: Long? = null,
    val neededAheadMs: Long? = null,
    val downloadedBytes: Long? = null,
    val neededBytes: Long? = null,
    val withProgress: Boolean = false,
)
