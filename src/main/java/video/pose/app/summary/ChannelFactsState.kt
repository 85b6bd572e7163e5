package video.pose.app.summary

/**
 * The channel-memory surface's state for one group: whether it is open, the
 * load/refresh status, the pinned facts and the last removed fact.
 */
data class ChannelFactsState(
    val group: String? = null,
    val open: Boolean = false,
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val failed: Boolean = false,
    val facts: List<ChannelFact> = emptyList(),
    /** The last removed fact, kept so the removal can be undone. */
    val deleted: ChannelFact? = null,
    val deleteFailed: Boolean = false,
)
