/*
 * Represents an outcome: a typed value, a refusal carrying a reason, or unknown.
 */
package video.pose.app.album.recording

sealed interface RecordingOutputAnswer<out T> {
    data class Ok<T>(val value: T) : RecordingOutputAnswer<T>
    data class Refused(val reason: String) : RecordingOutputAnswer<Nothing>
    data object Unknown : RecordingOutputAnswer<Nothing>
}
