package video.pose.core.camera

import video.pose.core.resource.ResourceThresholds

/**
 * fastControlPath's default is computed from localPlatform at construction, so copy(localPlatform
 * = "ios") keeps the earlier fastControlPath value.
 */
data class CameraConfig(
    val chunkSize: Int = 2 * 1024 * 1024,
    val reviewChunkSize: Int = 256 * 1024,
    val statusIntervalMs: Long = 10_000L,
    val statusIdleCloseMs: Long = 60_000L,
    val thresholds: ResourceThresholds = ResourceThresholds(),
    val resourcePollMs: Long = 5_000L,
    val prewarmMs: Long = 30_000L,
    val advertiseFastMs: Long = 30_000L,
    /** This device's platform. */
    val localPlatform: String = "android",
    /** Defaults to on when the local platform is iOS. */
    val fastControlPath: Boolean = localPlatform == "ios",
)
