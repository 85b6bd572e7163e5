package video.pose.core.media

/**
 * Receives the connection signals of one live stream.
 */
interface LiveSink {
    fun onConnected(token: Long)
    fun onBackpressure(token: Long, queuedMs: Long, droppedMs: Long)
    /**
     * A normal end is reported through onClosed rather than here.
     */
    fun onDisconnected(token: Long, willRetry: Boolean, reason: String)
    /** Normal end of the stream, distinct from a disconnect. */
    fun onClosed(token: Long)
}
