/*
 * Sealed result type with a single shared Done object, Failed carrying a code, and Retry carrying
 * a reason string.
 */
package video.pose.app.chat.files

sealed interface FileOutcome {
    object Done : FileOutcome
    data class Failed(val code: String) : FileOutcome
    data class Retry(val why: String) : FileOutcome
}
