package video.pose.core.media

/**
 * Hands out [LiveStreamTurn]s.
 */
interface LiveStreamArbiter {
    /**
     * Registers for a turn; [onChange] is the callback supplied with it. The caller releases the
     * returned turn.
     */
    fun register(onChange: () -> Unit): LiveStreamTurn?
}
