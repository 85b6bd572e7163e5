package video.pose.app.summary

/**
 * The edit-history popup model for one day: the loaded versions, the current
 * version, the paging cursor and any restore in flight.
 */
data class SummaryHistory(
    /** The day whose history is shown. */
    val dayStartMs: Long,
    val loading: Boolean = true,
    val failed: Boolean = false,
    val current: Long = 0L,
    val versions: List<SummaryVersion> = emptyList(),
    /** The paging cursor, absent on the final page. */
    val next: String? = null,
    /** The version whose restore is in flight, or null. */
    val restoring: Long? = null,
    /** The version tapped in the list, offered for restoring. */
    val viewing: Long? = null,
)
