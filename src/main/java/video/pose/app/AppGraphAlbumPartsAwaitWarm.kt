/*
 * Exposes AppGraph's wait for warm playback as a suspend function over a readiness check,
 * returning the graph's answer.
 */
package video.pose.app

internal class AppGraphAlbumPartsAwaitWarm(
    private val receiver: AppGraph,
) : suspend (() -> Boolean) -> Boolean {
    override suspend operator fun invoke(ready: () -> Boolean): Boolean = receiver.awaitPlaybackWarm(ready)
}
