/*
 * Flat interval execution columns beside a payload string; intervalMatches checks them against an
 * IntervalExecution.
 */
package video.pose.app.interval

data class IntervalExecutionRow(
    val cameraId: String,
    val sessionId: String,
    val runId: String,
    val status: String,
    val boundaryPending: Boolean,
    val revision: Long,
    val pendingSync: Boolean,
    val payloadJson: String,
)
