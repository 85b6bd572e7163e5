/*
 * Immutable value pairing a demo id and version with camera and stream ids.
 */
package video.pose.app.ui.album

data class DemoSourceRef(
    val demoId: String,
    val version: Long,
    val cameraId: String,
    val streamId: String
)
