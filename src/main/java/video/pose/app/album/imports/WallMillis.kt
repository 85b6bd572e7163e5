package video.pose.app.album.imports

/** Reads the wall clock. */
internal object WallMillis : () -> Long {
    /**
     * Wall-clock milliseconds since the epoch; can jump if the clock is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
