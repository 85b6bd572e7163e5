/*
 * Key that pairs a clip with a camera id; data class equality compares both fields.
 */
package video.pose.app.album

data class TrimKey(
    val clip: ClipKey,
    val cameraId: String,
)
