/*
 * Pairs per-frame control support with a minimum frame duration; NONE holds false and zero.
 */
package video.pose.app.media

data class CameraTimingFacts(
    /** Whether the sensor supports per-frame control. */
    val perFrameControl: Boolean,
    /** Minimum frame duration, nanoseconds. */
    val minFrameNs: Long,
) {
    companion object {
        val NONE = CameraTimingFacts(false, 0L)
    }
}
