/*
 * Holds the production origin, derives the control and originals endpoints from it, and fixes the
 * names used for records, media, the database and background work. captureProfile builds a
 * 1920x1080 at 60 H264 profile with two fallbacks tried in list order: 1920x1080 at 30 H264, then
 * the 1280x720 at 30 floor from floorProfile.
 */
package video.pose.app

import video.pose.app.media.CapturePlans.CodecRate
import video.pose.app.media.CapturePlans.ProductProfile
import video.pose.app.media.originals.OriginalsOrigin
import video.pose.core.media.VideoCodecFamily

/**
 * Production origin, endpoints, storage names and capture profiles.
 */
class ProductionEntryConfig(origin: String = "https://app.example") {
    /**
     * Parsed with the build's loopback allowance: a debug build also takes `http://127.0.0.1:<port>`.
     */
    val origin: String = OriginalsOrigin.parse(origin)
    /**
     * Both endpoints are built from the parsed origin, not the raw constructor argument, so they
     * always follow what OriginalsOrigin.parse returns.
     */
    val controlEndpoint: String = "${this.origin}/control/v4"
    val originalsEndpoint: String = "${this.origin}$MEDIA_PATH"
    /**
     * Fixed value that does not change with the origin argument.
     */
    val mediaHost: String = "media.app.example"

    fun captureProfile(): ProductProfile = ProductProfile(
        1920, 1080, 60, 90, "record-1080-v1",
        mapOf(VideoCodecFamily.H264 to CodecRate(12_000_000, 12_000_000, "owner default 1080p60; same rate as the web recorder")),
        fallbacks = listOf(
            ProductProfile(
                1920, 1080, 30, 90, "record-1080-v1",
                mapOf(VideoCodecFamily.H264 to CodecRate(8_000_000, 8_000_000, "1080p30 rung; same rate as the web recorder")),
            ),
            floorProfile(),
        ),
    )

    fun floorProfile(): ProductProfile = ProductProfile(
        1280, 720, 30, 90, "initial-cmaf-source-v1",
        VideoCodecFamily.PREFERENCE.associateWith {
            // Every family in VideoCodecFamily.PREFERENCE gets the same 2_000_000 rate, so the
            // floor does not depend on which codec is chosen.
            CodecRate(2_000_000, 2_000_000, "nominal initial source target; quality floor unvalidated; downward adaptation disabled")
        },
    )

    companion object {
        const val KIND = "production-originals-v3"
        const val PROTOCOL = "recording-intervals-v4"
        const val MEDIA_PATH = "/media/v4"
        const val RECORD = "production-originals-v3"
        const val RECORD_VERSION = 2
        const val MEDIA = "media-production-v3"
        const val DATABASE = "pose-production-v3.db"
        const val ORIGINALS_WORK = "pose.production.v3.originals"
        const val CAMERA_AUTHORITY_ENABLED = false
    }
}
