package video.pose.app.album

/**
 * Wall-clock milliseconds since the epoch; can jump when the system clock changes.
 */
internal object ClockMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
