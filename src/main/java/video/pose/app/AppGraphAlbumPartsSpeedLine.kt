/*
 * Passes each String line to AppGraph's speed line method.
 */
package video.pose.app

internal class AppGraphAlbumPartsSpeedLine(
    private val receiver: AppGraph,
) : (String) -> Unit {
    override fun invoke(line: String) = receiver.speedLine(line)
}
