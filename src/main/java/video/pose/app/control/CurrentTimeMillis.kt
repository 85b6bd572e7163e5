package video.pose.app.control

/**
 * [CurrentTimeMillis] reads the system wall clock.
 */
internal object CurrentTimeMillis : () -> Long {
    /**
     * Wall-clock time can jump when the system clock is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
