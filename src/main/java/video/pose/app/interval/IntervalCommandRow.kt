/*
 * Holds one command's key and result columns beside a payload string; commandMatches compares
 * them.
 */
package video.pose.app.interval

data class IntervalCommandRow(
    val cameraId: String,
    val sessionId: String,
    val runIdKey: String,
    val commandId: String,
    val objectRevision: Long,
    val disposition: String,
    val cameraRevision: Long,
    val pendingSync: Boolean,
    val payloadJson: String,
)
