package video.pose.app.album

/** Stored lifecycle cursors per owner and channel. */
interface LifecycleCursors {
    /**
     * Null means no cursor is available for this owner and channel.
     */
    fun get(
        owner: String,
        channel: String,
    ): String?

    fun put(
        owner: String,
        channel: String,
        cursor: String,
    )
}
