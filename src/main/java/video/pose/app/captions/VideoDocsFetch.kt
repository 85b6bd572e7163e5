/*
 * Gives each outcome of a docs request one sealed case, so a `when` over the result must handle
 * every case.
 */
package video.pose.app.captions

/** Result of a docs request. */
sealed interface VideoDocsFetch {
    data class Answer(val answer: VideoDocsAnswer) : VideoDocsFetch
    data class Unconfigured(val code: String) : VideoDocsFetch
    data object Unreadable : VideoDocsFetch
    data object Rejected : VideoDocsFetch
    data object Transient : VideoDocsFetch
}
