package video.pose.core.media

/**
 * One stream-timing invalidation: the reason the stream's timing is untrusted and the recorded
 * stamp it was raised at.
 */
public data class StreamTimingInvalid(
    val reason: TimingUntrustedReason,
    /** The recorded stamp of the offending sample. */
    val recordedElapsedMs: Long,
)
