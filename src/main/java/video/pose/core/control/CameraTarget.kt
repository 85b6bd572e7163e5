/*
 * Pairs a camera id with an authority source as one value that compares by its fields.
 */
package video.pose.core.control

data class CameraTarget(val cameraId: String, val source: AuthoritySource)
