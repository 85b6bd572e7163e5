package video.pose.app.album

/**
 * Provider that always yields null.
 */
val NullVoidResult: () -> Nothing? = { null }
