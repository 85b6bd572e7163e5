package video.pose.app.support

// Outcome of sending one dictation clip for transcription:
//   - [Text]      the transcript; blank when nothing was heard
//   - [Refused]   the backend answered with a refusal status
//   - [Transient] the request did not get an answer
sealed interface DictateResult {
    /**
     * The controller trims this before handing it on and treats a blank one as nothing heard.
     */
    data class Text(val text: String) : DictateResult

    /** The backend refused -- [status] carries the outcome the UI explains
     *  distinctly; [code] is the body's reason field when it sent one. */
    data class Refused(val status: Int, val code: String?) : DictateResult

    data object Transient : DictateResult
}
