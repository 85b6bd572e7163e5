package video.pose.app.ui.album.player.comments

/**
 * What a discussion should tell its author about a press. Each answer is its own type, so every outcome is
 * painted with its own words.
 */
sealed interface TakeReceipt {
    /** The speech was recorded and accepted; [ref] is where it lives. */
    data class Sent(
        val ref: ThreadRef,
    ) : TakeReceipt

    /** Recorded and queued to be sent; [ref] is where it will live. */
    data class Queued(
        val ref: ThreadRef,
    ) : TakeReceipt

    /** Answer for an older speech, identified by [ref]. */
    data class Older(
        val ref: ThreadRef,
    ) : TakeReceipt

    /** Recorded, but the lesson could not take it. */
    data object Failed : TakeReceipt
}
