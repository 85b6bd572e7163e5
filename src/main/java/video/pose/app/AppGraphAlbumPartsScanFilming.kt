/*
 * Exposes AppGraph's filming check as a no-argument Boolean function.
 */
package video.pose.app

internal class AppGraphAlbumPartsScanFilming(
    private val receiver: AppGraph,
) : () -> Boolean {
    override fun invoke() = receiver.scanFilming()
}
