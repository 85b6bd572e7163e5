package video.pose.app.album

/**
 * Suspending fetch that always yields null.
 */
val NullClipResult: suspend () -> Nothing? = { null }
