package video.pose.app.album

/**
 * Wall-clock time in epoch milliseconds; it can jump if the device clock changes.
 */
internal object ClockMillis : () -> Long {
    override operator fun invoke(): Long = System.currentTimeMillis()
}
