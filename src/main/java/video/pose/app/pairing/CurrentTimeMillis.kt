package video.pose.app.pairing

/**
 * Wall-clock source in milliseconds for the pairing surface.
 */
internal object CurrentTimeMillis : () -> Long {
    /**
     * Wall clock, not monotonic; device clock changes shift it.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
