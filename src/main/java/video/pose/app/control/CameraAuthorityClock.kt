package video.pose.app.control

/** The authority's default clock. */
internal object CameraAuthorityClock : () -> Long {
    /**
     * Wall-clock milliseconds, which jump if the system time is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
