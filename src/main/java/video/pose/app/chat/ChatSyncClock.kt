package video.pose.app.chat

// The system wall clock.
internal object ChatSyncClock : () -> Long {
    /**
     * Milliseconds since the epoch; it moves if the wall clock is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
