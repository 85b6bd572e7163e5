package video.pose.app.media

/**
 * What comes back from preparing a voiceover recording.
 */
sealed interface VoiceoverPrepared {
    /**
     * Only this outcome hands over an encoder; a failure carries just its reason.
     */
    data class Ready(val encoder: VoiceoverEncoder) : VoiceoverPrepared

    /** Preparation failed; [cleanupConfirmed] tells whether its cleanup was confirmed. */
    data class Failed(val reason: String, val cleanupConfirmed: Boolean) : VoiceoverPrepared
}
