/*
 * Lists the outcomes an edit can end in, so callers can cover each with an exhaustive when; only
 * Saved, Pending and Conflict carry data.
 */
package video.pose.app.album

sealed interface RunMarkEditResult {
    data class Saved(val revision: Long) : RunMarkEditResult
    data class Pending(val operationId: String) : RunMarkEditResult
    data object Unavailable : RunMarkEditResult
    data class Conflict(val currentText: String, val revision: Long, val desiredText: String) : RunMarkEditResult
    data object Invalid : RunMarkEditResult
    data object TooLarge : RunMarkEditResult
}
