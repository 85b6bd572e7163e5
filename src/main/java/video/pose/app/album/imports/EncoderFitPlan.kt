/*
 * Exposes the device's encoderFit as a plain (width, height) to pair function.
 */
package video.pose.app.album.imports

internal class EncoderFitPlan(
    private val device: ImportDevice,
) : (Int, Int) -> Pair<Int, Int> {
    override fun invoke(width: Int, height: Int): Pair<Int, Int> = device.encoderFit(width, height)

}
