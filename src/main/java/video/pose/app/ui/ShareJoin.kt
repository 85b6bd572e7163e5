package video.pose.app.ui

/**
 * How a pending share proceeds: keep waiting, fire it, or drop it.
 */
internal enum class ShareJoin {
    /**
     * WAIT keeps the share pending, and DROP discards it unfired.
     */
    WAIT,
    FIRE,
    DROP,
}
