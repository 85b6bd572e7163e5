package video.pose.app.album

/**
 * Server receive and send timestamps in milliseconds.
 */
data class ServerClock(val receivedAtMs: Long, val sentAtMs: Long)
