package video.pose.app

internal class AppGraphAlbumPartsPlayback1(
    private val receiver: AppGraph,
) : suspend (() -> Boolean) -> Boolean {
    /**
     * The caller's predicate is passed through unchanged to the graph's wait.
     */
    override suspend operator fun invoke(p1: () -> Boolean): Boolean = receiver.awaitPlaybackWarm(p1)
}
