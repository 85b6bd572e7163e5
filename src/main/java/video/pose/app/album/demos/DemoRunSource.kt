/*
 * Four string ids that locate one demo run: rider, session, run and camera.
 */
package video.pose.app.album.demos

data class DemoRunSource(
    val riderId: String,
    val sessionId: String,
    val runId: String,
    val cameraId: String,
)
