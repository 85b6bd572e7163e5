package video.pose.app.album.library

/**
 * What the server answered: [Ok] carries the decoded value; [Refused] is a 4xx with its status
 * and code; [Unavailable] is any failure without a usable answer.
 */
sealed interface LibraryAnswer<out T> {
    data class Ok<T>(val value: T) : LibraryAnswer<T>

    /**
     * Local argument checks also produce this, as status 400 with code "invalid".
     */
    data class Refused(val status: Int, val code: String) : LibraryAnswer<Nothing>

    data object Unavailable : LibraryAnswer<Nothing>
}
