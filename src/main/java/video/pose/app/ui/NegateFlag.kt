package video.pose.app.ui

/** Returns the negation of [value]. */
internal suspend fun negateFlag(value: Boolean): Boolean = !value
