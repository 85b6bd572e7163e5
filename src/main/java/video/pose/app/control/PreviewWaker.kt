package video.pose.app.control

/** Wakes the preview poll. */
internal class PreviewWaker(private val poll: PreviewPoll) : () -> Unit {
    /**
     * Only forwards the wake; what waking does is left to the poll.
     */
    override fun invoke() = poll.wake()
}
