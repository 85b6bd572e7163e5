/*
 * Builds the fixed H.264 capture profiles for the screen-plus-camera pair, with screen orientation
 * and a reduced mode choosing the sizes, frame rates and bitrates.
 */
package video.pose.app.media

import android.util.Size
import video.pose.core.media.CaptureSource
import video.pose.core.media.VideoCodecFamily

/** Fixed heterogeneous recording shape: screen primary, camera auxiliary. */
object ScreenCameraProfiles {
    val CAMERA_SIZE = Size(1280, 720)

    fun screen(landscape: Boolean, reduced: Boolean): CapturePlans.ProductProfile = profile(
        width = if (landscape) 1600 else 720,
        height = if (landscape) 720 else 1600,
        fps = if (reduced) 10 else 15,
        bitsPerSecond = if (reduced) 2_000_000 else 2_500_000,
        source = CaptureSource.SCREEN,
    )

    fun camera(reduced: Boolean): CapturePlans.ProductProfile = profile(
        width = if (reduced) 640 else CAMERA_SIZE.width,
        height = if (reduced) 480 else CAMERA_SIZE.height,
        fps = 15,
        bitsPerSecond = if (reduced) 500_000 else 1_000_000,
        source = CaptureSource.CAMERA,
    )

    private fun profile(
        width: Int,
        height: Int,
        fps: Int,
        bitsPerSecond: Int,
        source: CaptureSource,
    ) = CapturePlans.ProductProfile(
        width = width,
        height = height,
        fps = fps,
        rotationHintDegrees = 0,
        policyRevision = "screen-camera-v1-${source.name}-exact-avc",
        codecRates = mapOf(
            VideoCodecFamily.H264 to CapturePlans.CodecRate(
                targetBitrateBps = bitsPerSecond,
                minimumBitrateBps = bitsPerSecond / 2,
                evidenceProvenance = "dual hardware AVC; qualified on actual pair start",
            ),
        ),
        source = source,
    )
}
