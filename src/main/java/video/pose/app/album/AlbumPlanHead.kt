/*
 * Immutable value pairing a local order, session and run identifiers with a JSON payload string.
 */
package video.pose.app.album

data class AlbumPlanHead(
    val localOrder: Long,
    val sessionId: String,
    val runId: String,
    val payloadJson: String,
)
