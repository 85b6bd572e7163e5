package video.pose.app.album

/**
 * Wall-clock source in epoch milliseconds; it can jump if the system clock changes.
 */
private object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
