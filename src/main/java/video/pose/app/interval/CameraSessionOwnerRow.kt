/*
 * Room entity tying each (cameraId, sessionId) pair, its composite primary key, to one rider
 * device.
 */
package video.pose.app.interval

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "camera_session_owner",
    primaryKeys = ["cameraId", "sessionId"],
    indices = [Index("cameraId", "sessionId", "riderDeviceId", unique = true)],
)
data class CameraSessionOwnerRow(
    val cameraId: String,
    val sessionId: String,
    val riderDeviceId: String,
)
