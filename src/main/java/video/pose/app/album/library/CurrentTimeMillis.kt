package video.pose.app.album.library

/** Wall clock in milliseconds, used as the default clock. */
internal object CurrentTimeMillis : () -> Long {
    /**
     * Reads the clock on each call; wall time can step backwards.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
