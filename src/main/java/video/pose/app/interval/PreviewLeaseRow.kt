/*
 * Room entity for preview_leases_v1, where each row is unique per cameraId, sessionId and
 * previewId combination.
 */
package video.pose.app.interval

import androidx.room.Entity

@Entity(
    tableName = "preview_leases_v1",
    primaryKeys = ["cameraId", "sessionId", "previewId"],
)
data class PreviewLeaseRow(
    val cameraId: String,
    val sessionId: String,
    val previewId: String,
    val state: String,
    val payloadJson: String,
)
