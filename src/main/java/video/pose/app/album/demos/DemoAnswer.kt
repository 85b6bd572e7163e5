package video.pose.app.album.demos

/**
 * A catalogue answer: the typed value, or why none was given (withheld, refused, or unavailable).
 */
sealed interface DemoAnswer<out T> {
    /**
     * The typed answer plus the local times at which the request was sent ([sentLocalMs]) and
     * the response received ([receivedLocalMs]).
     */
    data class Ok<T>(val value: T, val sentLocalMs: Long, val receivedLocalMs: Long) : DemoAnswer<T>

    /**
     * The demo was withheld, for the given [reason].
     */
    data class Withheld(val reason: String) : DemoAnswer<Nothing>

    /**
     * The request was refused; [status] and [code] say how.
     */
    data class Refused(val status: Int, val code: String) : DemoAnswer<Nothing>

    /**
     * No answer and no detail. Typed as Nothing, so it fits a DemoAnswer of any type.
     */
    data object Unavailable : DemoAnswer<Nothing>
}
