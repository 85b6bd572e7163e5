package video.pose.app.album.threads

/** The item body. */
sealed interface ItemBody {
    /** A typed note. */
    data class Note(val text: String) : ItemBody

    /**
     * A marker — `text` with an optional `drawing` and an optional pointer
     * `audio` for this marker's memo.
     */
    data class Mark(val text: String, val drawing: String?, val audio: MarkAudioWire?) : ItemBody

    /** A voiceover — caption + duration; the clip is a media ref. */
    data class Voiceover(
        val caption: String,
        val durationMs: Long,
        val recordingType: RecordingType,
        val mediaRef: ThreadRef,
    ) : ItemBody

    /** A cue; the display text is `text`. */
    data class Cue(val text: String) : ItemBody
}
