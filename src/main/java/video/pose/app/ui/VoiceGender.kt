package video.pose.app.ui

/** What [VoiceFacts.gender] reads as. */
enum class VoiceGender {
    /**
     * A voice with no gender leaves the field null; there is no third constant.
     */
    MALE, FEMALE
}
