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
