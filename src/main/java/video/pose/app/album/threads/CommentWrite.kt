package video.pose.app.album.threads

/**
 * The typed outcome of a write.
 */
sealed interface CommentWrite {
    /** A body was accepted but not yet committed under [ref]. */
    data class Queued(val ref: ThreadRef) : CommentWrite

    /** Committed at [ref] with [revision]. */
    data class Saved(val ref: ThreadRef, val revision: Long) : CommentWrite

    /** An edit saved against a base behind the current revision. */
    data class Conflict(val current: ThreadItem?) : CommentWrite

    /**
     * Payload-free outcomes are single instances, so callers can match them by type or equality
     * alone.
     */
    data object Frozen : CommentWrite
    data object Gone : CommentWrite
    data object Unsupported : CommentWrite
    data object TooLarge : CommentWrite
    data object AngleMismatch : CommentWrite
    /**
     * The only outcome here that carries a text reason.
     */
    data class Invalid(val reason: String) : CommentWrite
}
