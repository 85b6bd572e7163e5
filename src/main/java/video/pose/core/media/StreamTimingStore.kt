/*
 * Declares suspend operations, keyed by stream id, that record why a stream's timing is untrusted
 * and close its timing interval, plus a fallback store that throws on both.
 */
package video.pose.core.media

/**
 * Persists stream-level timing evidence.
 */
public interface StreamTimingStore {
    /** Records [reason] as invalidating the stream's timing. */
    public suspend fun invalidateStreamTiming(
        streamId: String,
        reason: TimingUntrustedReason,
        recordedElapsedMs: Long,
    )

    /** Close the interval. */
    public suspend fun finaliseStreamTiming(streamId: String, finalisedElapsedMs: Long)

    public companion object {
        /** Rejects every call. */
        public val UNSUPPORTED: StreamTimingStore = object : StreamTimingStore {
            // Throws UnsupportedOperationException without recording anything, so a caller wired
            // to UNSUPPORTED fails at its first invalidation.
            override suspend fun invalidateStreamTiming(
                streamId: String,
                reason: TimingUntrustedReason,
                recordedElapsedMs: Long,
            ): Unit = throw UnsupportedOperationException("no stream timing store")

            // Finalising fails the same way.
            override suspend fun finaliseStreamTiming(streamId: String, finalisedElapsedMs: Long): Unit =
                throw UnsupportedOperationException("no stream timing store")
        }
    }
}
