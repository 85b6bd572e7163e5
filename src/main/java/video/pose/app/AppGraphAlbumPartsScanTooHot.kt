/*
 * Exposes AppGraph's too-hot check as a no-argument Boolean function.
 */
package video.pose.app

internal class AppGraphAlbumPartsScanTooHot(
    private val receiver: AppGraph,
) : () -> Boolean {
    override fun invoke() = receiver.scanTooHot()
}
