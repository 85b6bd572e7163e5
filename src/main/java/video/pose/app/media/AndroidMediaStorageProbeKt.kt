package video.pose.app.media

/**
 * Walks the cause chain starting at e, stopping at null or after 16.
 */
internal fun Throwable.causes(): Sequence<Throwable> =
    generateSequence(this) { it.cause }.take(16)
