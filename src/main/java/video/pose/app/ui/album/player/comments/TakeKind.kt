package video.pose.app.ui.album.player.comments

/**
 * The three kinds of contribution, ordered from least to most asking:
 * VoiceComment < VoiceOver < Feedback. The order is what [promote] compares.
 */
enum class TakeKind(
    val wire: String,
) {
    /**
     * Declaration order is the enum's natural order, which maxOf in promote compares; reordering
     * these entries changes promotion.
     */
    VOICE_COMMENT(wire = "voicecomment"),
    VOICE_OVER(wire = "voiceover"),
    FEEDBACK(wire = "feedback");

    /** Every kind but a voice comment is badged in the media. */
    val inMediaBadge: Boolean
        get() = this != VOICE_COMMENT

    val recordingType: RecordingType
        get() =
            when (this) {
                VOICE_COMMENT -> RecordingType.VOICECOMMENT
                VOICE_OVER -> RecordingType.VOICEOVER
                FEEDBACK -> RecordingType.FEEDBACK
            }

    /** A take rises with what it asked — never falls below its current kind. */
    fun promote(event: TakeEvent): TakeKind = maxOf(this, event.atLeast)

    /**
     * Classifying an empty set of events yields VOICE_COMMENT.
     */
    companion object {
        // Matches the wire string exactly; a null or unknown string gives null.
        fun of(wire: String?): TakeKind? = entries.firstOrNull { it.wire == wire }

        /** The highest kind any of the events asks for, starting from a voice comment. */
        fun classify(events: Iterable<TakeEvent>): TakeKind = events.fold(VOICE_COMMENT) { kind, event -> kind.promote(event) }
    }
}
