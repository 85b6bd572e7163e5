package video.pose.app.chat

// On-device speech is switched off: its entry points call requireEnabled first, which fails while
// ENABLED is false. Read-aloud plays the attached clip instead.
object OnDeviceSpeechFeature {
    /**
     * Constant false, so requireEnabled always throws IllegalStateException.
     */
    const val ENABLED = false

    fun requireEnabled() {
        check(ENABLED) { "on-device TTS is deferred in R1 (read-aloud plays the attached cloud clip only)" }
    }
}
