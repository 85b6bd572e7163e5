package video.pose.core.interval

/** Facts observed from the tail of one result stream. */
data class StreamTail(
    val streamId: String,
    val bootId: String,
    val openedElapsedMs: Long,
    /** Elapsed time at which the stream's pictures were sealed; null when it has none. */
    val picturesSealedElapsedMs: Long?,
    val end: StreamEnd,
) {
    /**
     * A null seal time is the only sign that the stream has no pictures.
     */
    val hasPictures: Boolean get() = picturesSealedElapsedMs != null
}
