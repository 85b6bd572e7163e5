package video.pose.app.album

/** Default clock: wall-clock milliseconds. */
private object CurrentTimeMillis : () -> Long {
    /**
     * Wall-clock time, so it can jump when the system clock changes.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
