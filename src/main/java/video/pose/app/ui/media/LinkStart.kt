package video.pose.app.ui.media

/** Outcome of handing a url to the import engine. */
sealed interface LinkStart {
    /** Job started. */
    data class Started(val job: LinkJob) : LinkStart
    /** Refused with an error code. */
    data class Refused(val code: String) : LinkStart
}
