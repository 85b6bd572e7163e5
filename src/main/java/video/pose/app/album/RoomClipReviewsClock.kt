package video.pose.app.album

/** Wall clock in milliseconds. */
internal object RoomClipReviewsClock : () -> Long {
    /**
     * Epoch milliseconds; jumps when the device clock changes, so it is not monotonic.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
