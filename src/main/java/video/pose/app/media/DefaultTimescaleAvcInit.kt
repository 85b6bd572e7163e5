package video.pose.app.media

import video.pose.core.media.Fmp4
import video.pose.core.media.InitResult

/** Reference to [Fmp4.avcInit] with its last parameter left at its default. */
internal class DefaultTimescaleAvcInit(private val fmp4: Fmp4) {
    /**
     * All five arguments pass through in order, and the omitted last avcInit parameter takes its
     * default.
     */
    operator fun invoke(
        spsNal: ByteArray,
        ppsNal: ByteArray,
        width: Int,
        height: Int,
        rotationDegrees: Int,
    ): InitResult = fmp4.avcInit(
        spsNal,
        ppsNal,
        width,
        height,
        rotationDegrees,
    )
}
