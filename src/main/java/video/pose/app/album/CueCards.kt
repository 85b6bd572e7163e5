package video.pose.app.album

import kotlinx.coroutines.flow.StateFlow

/**
 * The cue-card collection.
 */
interface CueCards {
    /**
     * New collectors receive the current list at once.
     */
    val cards: StateFlow<List<CueCard>>

    /** Adds a card with [text] and optional player [position] and returns its id. */
    suspend fun add(
        text: String,
        clip: ClipKey?,
        position: CuePosition? = null,
    ): String

    suspend fun setPinned(id: String, pinned: Boolean)

    /**
     * Restore needs the whole card, so keep it from cards before deleting.
     */
    suspend fun delete(id: String)

    /** Brings back [card]. */
    suspend fun restore(card: CueCard)

    /** Checks [CueCard.done] off, or un-checks it. */
    suspend fun setDone(id: String, done: Boolean)

    /** Replaces the text of a card. Does nothing by default. */
    suspend fun editText(id: String, text: String) {}
}

fun validCueContent(text: String, clip: ClipKey?, position: CuePosition?): Boolean {
    val hasMoment = clip?.sessionId?.isNotBlank() == true &&
        clip.runId.isNotBlank() &&
        position?.cameraId?.isNotBlank() == true &&
        position.streamId.isNotBlank() &&
        position.sourcePtsUs >= 0L
    // Empty text needs a complete moment, a position without one always fails, and text caps at
    // 80.
    return !(
        text.length > 80 ||
            (text.isEmpty() && !hasMoment) ||
            (position != null && !hasMoment)
        )
}
