/*
 * Records one identity's publication generation, its intended and acknowledged settings, and an
 * exhaustion flag.
 */
package video.pose.app.camera

data class CameraPublication(
    val identity: String,
    val generation: Long,
    val intent: CameraPreferenceIntent,
    val acked: CameraPreferenceIntent?,
    val exhausted: Boolean,
)
