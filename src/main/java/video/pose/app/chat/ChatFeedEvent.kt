package video.pose.app.chat

/**
 * One event from the chat feed. Every event carries its [seq], whether it
 * arrived [live], and its age in milliseconds ([ageMs]).
 */
sealed interface ChatFeedEvent {
    /**
     * Because the interface is sealed, a when over ChatFeedEvent can cover every kind without an
     * else branch. Each kind declares these three fields first in its constructor, so callers can
     * read them from any event without matching on its kind.
     */
    val seq: Long
    val live: Boolean
    /**
     * This is separate from remainingLiveMs on Message and Chunk, which is 0 unless set.
     */
    val ageMs: Long

    /** A change to the feed's entries. */
    data class Entries(
        override val seq: Long, override val live: Boolean, override val ageMs: Long,
        val change: EntriesChange)
        : ChatFeedEvent

    /** Roster transition: the [action] taken in [group] at [generation], with the device that changed. */
    data class Roster(
        override val seq: Long, override val live: Boolean, override val ageMs: Long,
        val group: String, val generation: Long, val action: String, val device: String?)
        : ChatFeedEvent

    /** A stored chat message: its [envelope] and [sig]. [authorAccount] may be
     *  null; [remainingLiveMs] defaults to `0`. */
    data class Message(
        override val seq: Long, override val live: Boolean, override val ageMs: Long,
        val envelope: String, val sig: String,
        val remainingLiveMs: Long = 0, val authorAccount: String? = null) : ChatFeedEvent

    /** A stored blob header. */
    data class Blob(
        override val seq: Long, override val live: Boolean, override val ageMs: Long,
        val id: String, val size: Long, val mime: String) : ChatFeedEvent

    /**
     * A blob chunk: the sealed chunk [bytes] at index [idx] of blob [id], with
     * its chunk [sig] and [auCount]. [remainingLiveMs] defaults to `0` and
     * [captureServerMs] to `null` when absent.
     */
    data class Chunk(
        override val seq: Long, override val live: Boolean, override val ageMs: Long,
        val id: String, val idx: Int, val bytes: ByteArray, val auCount: Int,
        val sig: String, val remainingLiveMs: Long = 0,
        val captureServerMs: Long? = null) : ChatFeedEvent

    /** A blob end marker as signed JSON. */
    data class End(
        override val seq: Long, override val live: Boolean, override val ageMs: Long,
        val endJson: String, val sig: String) : ChatFeedEvent
}
