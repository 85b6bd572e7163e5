/*
 * Constant strings for the camera viewfinder capability and its status codes.
 */
package video.pose.core.v2link

object CameraViewfinderControl {
    const val CAPABILITY = "camera-viewfinder-v1"
    const val NOT_PAIRED = "not_paired"
    const val UNSUPPORTED = "viewfinder_upgrade_required"
    const val NOT_OPEN = "camera_not_open"
    const val INVALID = "invalid_viewfinder"
}
