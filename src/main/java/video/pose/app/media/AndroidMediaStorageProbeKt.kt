package video.pose.app.media

/**
 * Walks the cause chain starting at e, stopping at null or after 16.
 */
private fun causes(e: Throwable): Sequence<Throwable> =
    generateSequence(e) { it.cause }.take(16)
