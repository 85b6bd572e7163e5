package video.pose.app.media

internal interface AudioEncoderSession {
    val name: String
    fun start(listener: EncoderOutputListener)
    fun stop()
    /**
     * Completion is signalled through onReleased, not by this call returning.
     */
    fun release(onReleased: () -> Unit)
    fun abort()
    // Audio clock state for diagnostics; null when the session has none.
    fun clockSnapshot(): AudioClockSnapshot? = null
}
