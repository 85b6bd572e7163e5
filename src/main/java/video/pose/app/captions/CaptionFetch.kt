package video.pose.app.captions

/**
 * The outcome of one caption fetch.
 */
sealed interface CaptionFetch {

    /** The backend's answer. */
    data class Answer(val answer: CaptionsAnswer) : CaptionFetch

    /** Captions are not configured; [code] says why. */
    data class Unconfigured(val code: String) : CaptionFetch

    /** A temporary failure. */
    data object Transient : CaptionFetch

    /** The request was rejected. */
    data object Rejected : CaptionFetch
}
