/*
 * Serializable identifier naming one camera's recording within a rider's session run.
 */
package video.pose.app.album.recording

import kotlinx.serialization.Serializable

@Serializable
data class RecordingOutputKey(
    val riderId: String,
    val sessionId: String,
    val runId: String,
    val cameraId: String,
)
