/*
 * Holds a MediaRef with its camera id, stream id and Long offset.
 */
package video.pose.app.album

data class ItemBinding(
    val ref: MediaRef,
    val cameraId: String,
    val streamId: String,
    val offsetUs: Long,
)
