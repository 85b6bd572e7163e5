package video.pose.app

/** Passes a flag through unchanged, for use as a predicate. */
internal fun identityFlag(value: Boolean): Boolean = value
