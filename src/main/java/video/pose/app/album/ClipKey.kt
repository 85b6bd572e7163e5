package video.pose.app.album

/**
 * A clip group's identity: the session id together with the [runId] it belongs to.
 */
data class ClipKey(val sessionId: String, val runId: String)
