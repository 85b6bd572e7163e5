package video.pose.app.ui.album

/**
 * Pure-JVM deduplication seam for the take viewport handoff.
 * Remembers the last viewport that was recorded so a later identical one can be skipped.
 */
class TakeViewportRecorder {
    /**
     * Null means nothing is recorded yet, so a null viewport matches it and is skipped.
     */
    var handled: PlaybackViewport? = null
        private set

    /** Mark [viewport] as the recorded one for this session. */
    fun handled(viewport: PlaybackViewport) { handled = viewport }

    /** Forget the handled viewport. */
    fun clear() { handled = null }
}
