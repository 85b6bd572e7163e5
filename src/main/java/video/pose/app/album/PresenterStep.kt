package video.pose.app.album

/**
 * One presenter tick's decision.
 */
sealed interface PresenterStep {
    /** Nothing to do this tick. */
    data object Idle : PresenterStep

    /** Write [sync]. */
    data class Write(val sync: WatchSync) : PresenterStep

    /** Keep [pending] held back. */
    data class Hold(val pending: List<String>) : PresenterStep
}
