/*
 * Holds one camera's state snapshot: its revision, a pending-sync flag and a JSON payload.
 */
package video.pose.app.interval

data class CameraStateRow(
    val cameraId: String,
    val revision: Long,
    val pendingSync: Boolean,
    val payloadJson: String
)
