package video.pose.app.chat

/**
 * 単調ms時計.
 */
internal interface TalkClock {
    /**
     * Monotonic milliseconds. Only differences between readings are meaningful.
     */
    fun nowMs(): Long
}
