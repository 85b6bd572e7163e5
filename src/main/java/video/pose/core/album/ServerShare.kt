package video.pose.core.album

/**
 * One Camera contribution bound to the generation, exchange and freshness
 * under which it was observed.
 */
internal data class ServerShare(
    val contribution: ServerRunContribution,
    val generation: Long,
    val exchange: String?,
    val freshness: Freshness,
)
