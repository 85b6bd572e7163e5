package video.pose.app.album

/**
 * The outcome of one watch POST: a reply means the server spoke; the code
 * decides what to show.
 */
sealed interface WatchAnswer<out T> {
    /** The server accepted it and speaks now. */
    data class Ok<T>(
        val value: T,
        val serverNowMs: Long,
        val sentLocalMs: Long,
        val receivedLocalMs: Long,
    ) : WatchAnswer<T>

    /**
     * A stale revision (or a raced one that lost). [value] is the room the
     * server speaks now.
     */
    data class Conflict<T>(
        val value: T,
        val serverNowMs: Long,
        val sentLocalMs: Long,
        val receivedLocalMs: Long,
        val code: String,
    ) : WatchAnswer<T>

    /** Any other error reply; [code] is what arrived. */
    data class Rejected(val code: String) : WatchAnswer<Nothing>

    /** A terminal reply — the authority is gone and no success body exists. */
    data class Terminal(val code: String) : WatchAnswer<Nothing>

    /** The transport produced no reply at all (network down, timeout). */
    data object Failed : WatchAnswer<Nothing>
}
