package video.pose.app.rider

/** Waits for the next manual signal of the session. */
internal class RiderReplayFollowNextManual(private val current: RiderReplay.Session) {
    /**
     * Suspends the caller until current.manual yields its next value.
     */
    suspend fun run() {
        current.manual.receive()
    }
}
