package video.pose.core.media

/** Runs [action] after [delayMs]; the returned handle cancels it. */
fun interface MediaScheduler {
    /**
     * Keep the returned handle; without it a scheduled action cannot be withdrawn.
     */
    fun schedule(delayMs: Long, action: () -> Unit): MediaCancellable
}
