package video.pose.core.media

/** Receives an interval omitted by transport loss. */
internal interface LiveTransportLossSink {
    /**
     * Bounds are presentation times in microseconds, unlike the millisecond counters in LiveView.
     */
    fun onTransportLoss(token: Long, fromPtsUs: Long, toPtsUs: Long, reason: String)
}
