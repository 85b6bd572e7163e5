package video.pose.app.calls

/**
 * Call-audio settings; [windDenoise] is on by default.
 */
object CallAudio {
    /**
     * Volatile, so a change made on one thread is seen by readers on others.
     */
    @Volatile var windDenoise: Boolean = true
}
