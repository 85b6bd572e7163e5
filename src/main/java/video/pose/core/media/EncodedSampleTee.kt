package video.pose.core.media

/** A [CaptureSink] that feeds the recorder and, beside it, a live publisher that can be aborted alone. */
interface EncodedSampleTee : CaptureSink {
    /** Ends the live leg; recording goes on. */
    fun abortLive()
}
