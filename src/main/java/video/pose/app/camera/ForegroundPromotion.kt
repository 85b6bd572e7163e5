/*
 * Immutable record of one foreground promotion: its generation, timestamp and the capture kinds it
 * covers.
 */
package video.pose.app.camera

data class ForegroundPromotion(
    val generation: Long,
    val camera: Boolean,
    val microphone: Boolean,
    val promotedAtMs: Long,
    val connectedDevice: Boolean = false,
    val mediaProjection: Boolean = false
)
