package video.pose.app.album.threads

// The recording annotation kinds and their wire names.
enum class RecordingType(val wire: String) {
    VOICECOMMENT("voicecomment"), VOICEOVER("voiceover"), FEEDBACK("feedback");
    // Every kind except the voice comment counts as a recording.
    val isRecording: Boolean get() = this != VOICECOMMENT
    companion object {
        /**
         * Null or unrecognised names give null rather than throwing; matching is exact and
         * case-sensitive.
         */
        fun of(w: String?): RecordingType? = entries.firstOrNull { it.wire == w }
    }
}
