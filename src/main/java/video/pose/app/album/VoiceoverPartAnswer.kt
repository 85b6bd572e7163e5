package video.pose.app.album

/** Where one dispatched voice-over part stands after it was sent. */
sealed interface VoiceoverPartAnswer {
    /** The part was stored. */
    data object Stored : VoiceoverPartAnswer

    /** The staging store is full. */
    data object StagingFull : VoiceoverPartAnswer
}
