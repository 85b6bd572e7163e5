package video.pose.app.chat.files

/** One protocol answer: a value, a refusal, or a failure worth retrying. */
sealed interface FileAnswer<out T> {
    data class Ok<T>(val value: T) : FileAnswer<T>
    /**
     * Refused and Retry share fields; only the type decides retrying.
     */
    data class Refused(val status: Int, val code: String?) : FileAnswer<Nothing>
    data class Retry(val status: Int, val code: String?) : FileAnswer<Nothing>
}
