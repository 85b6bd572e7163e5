/*
 * Pairs a session id with a run id, compared by both fields as a set key.
 */
package video.pose.core.capture

data class CapturedRun(val sessionId: String, val runId: String)
