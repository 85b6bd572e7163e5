package video.pose.app

/**
 * Reads the current album free-floor value from [AppGraph].
 */
internal class AlbumFreeFloorReader(
    private val graph: AppGraph,
) : () -> Long {
    /**
     * Asks the graph on every call, so callers see the current value.
     */
    override fun invoke(): Long = graph.albumFreeFloor()
}
