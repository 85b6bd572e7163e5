/*
 * Identifies one mark by its four ids, compared by value as a data class.
 */
package video.pose.app.backup

data class BackupMarkKey(
    val riderId: String,
    val sessionId: String,
    val runId: String,
    val markId: String,
)
