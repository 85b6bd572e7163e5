/*
 * Plain value holder for owner, generation, process, camera, session and run identifiers.
 */
package video.pose.app.album

data class AlbumCheckRow(
    val owner: String,
    val generation: Long,
    val process: String,
    val cameraId: String,
    val sessionId: String,
    val runId: String,
)
