package video.pose.app.ui.account

/**
 * Always returns null, the only value the Nothing? type admits.
 */
private val nullPort6: () -> Nothing? = { null }
