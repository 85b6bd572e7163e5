package video.pose.app.album

// Wall-clock time source: a reference to System.currentTimeMillis.
private object CurrentTimeMillis : () -> Long {
    /**
     * Returns milliseconds since the Unix epoch; the value jumps if the device clock is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
