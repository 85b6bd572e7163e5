package video.pose.app.album.threads

/**
 * The outcome of a thread read: exactly one of three states.
 */
sealed interface ThreadAnswer<out T> {
    /** The read succeeded; [value] is the decoded result. */
    data class Ok<T>(val value: T) : ThreadAnswer<T>

    /** The read was answered with a refusal. */
    data class Refused(val refusal: ThreadRefusal) : ThreadAnswer<Nothing>

    /**
     * The read got no usable answer. [retryAfterMs] is an optional retry hint; null = no hint.
     */
    data class Unreachable(val retryAfterMs: Long? = null) : ThreadAnswer<Nothing>
}
