package video.pose.app.album.annotation

/** Wall-clock source for attachment rows. */
internal object CurrentTimeMillis : () -> Long {
    /**
     * Wall clock, not monotonic: it moves when the device clock is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
