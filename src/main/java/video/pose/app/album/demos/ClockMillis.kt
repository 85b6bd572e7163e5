package video.pose.app.album.demos

/** Clock reference time in ms per call. */
internal object ClockMillis : () -> Long {
    /**
     * Wall-clock time, so it can jump when the device clock changes.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
