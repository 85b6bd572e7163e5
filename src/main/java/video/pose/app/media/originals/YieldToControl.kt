package video.pose.app.media.originals

/** Default control step: returns at once without doing any work. */
internal class YieldToControl {
    /**
     * Completes without suspending, so awaiting this step adds no delay.
     */
    suspend fun run() {}
}
