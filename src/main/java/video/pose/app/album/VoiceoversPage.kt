package video.pose.app.album

/** A page of voiceover history. */
data class VoiceoversPage(
    val items: List<VoiceoverWire>,
    /** Where corrections resume from. */
    val upTo: Long,
    val more: Boolean,
)
