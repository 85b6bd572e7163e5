package video.pose.core.media

/**
 * A turn handed out by [LiveStreamArbiter]; frames may be fed only while [mayFeed] is true.
 */
interface LiveStreamTurn {
    val rank: Long
    fun mayFeed(): Boolean
    /**
     * Owed by whoever got this turn from LiveStreamArbiter.register.
     */
    fun release()
    /** Reports the current queue level and whether the turn is sending. */
    fun report(queuedMs: Long, sending: Boolean)
}
