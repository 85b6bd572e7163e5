/*
 * Holds the media-sync refresh interval in milliseconds, defaulting to twenty seconds.
 */
package video.pose.core.camera

data class CameraMediaSyncConfig(
    val refreshMs: Long = 20_000,
)
