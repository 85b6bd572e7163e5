package video.pose.core.interval

/** Looks up the tail of an interval execution or of a stream. */
interface StreamTails {
    /**
     * Both lookups answer with StreamTailAnswer, so callers must handle Waiting and Retry.
     */
    suspend fun ofExecution(executionId: Long): StreamTailAnswer

    suspend fun ofStream(streamId: String): StreamTailAnswer
}
