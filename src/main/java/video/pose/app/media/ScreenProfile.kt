/*
 * Maps a requested quality to an H.264 screen profile. A quality of 1080 yields a 1080 by 2400
 * rung at 6 Mbps with the 720 rung as its only fallback. Any other value yields the 720 by 1600
 * rung at 4 Mbps alone.
 */
package video.pose.app.media

import kotlin.math.max
import kotlin.math.min
import video.pose.core.media.CaptureSource
import video.pose.core.media.VideoCodecFamily

/** Fixed screen source/encode profiles; 1080 falls back to 720. */
object ScreenProfile {
    private val modern = setOf(720 to 1600, 1080 to 2400)

    /**
     * Orientation is ignored, so 1600 by 720 is normalized to (720, 1600) and matches.
     */
    fun isScreenSize(width: Int, height: Int): Boolean =
        min(width, height) to max(width, height) in modern

    fun profile(quality: Int, landscape: Boolean): CapturePlans.ProductProfile {
        fun rung(q: Int, fallback: List<CapturePlans.ProductProfile> = emptyList()): CapturePlans.ProductProfile {
            val long = if (q == 1080) 2400 else 1600
            val bitrate = if (q == 1080) 6_000_000 else 4_000_000
            // Landscape puts the long edge first, so 1080 landscape gives 2400 by 1080.
            return CapturePlans.ProductProfile(
                if (landscape) long else q, if (landscape) q else long, 30,
                0, "screen-v2-monotonic-relay500ms-max30",
                mapOf(VideoCodecFamily.H264 to CapturePlans.CodecRate(bitrate, bitrate / 2,
                    "Pixel7-screen-p0; revalidated per build by real encoder probe")),
                CaptureSource.SCREEN, fallback)
        }
        return if (quality == 1080) rung(1080, listOf(rung(720))) else rung(720)
    }
}
