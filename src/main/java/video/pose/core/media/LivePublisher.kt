package video.pose.core.media

/**
 * Publishes encoded tracks to a live target. Each call carries a `token`.
 */
interface LivePublisher {
    /**
     * Open target with a stream plan and sink.
     */
    fun open(token: Long, target: LiveTarget, plan: StreamPlan, sink: LiveSink)

    /**
     * Deliver the init segment for a track.
     */
    fun onInit(token: Long, kind: TrackKind, init: InitResult)

    /**
     * Deliver one encoded sample.
     */
    fun onSample(token: Long, kind: TrackKind, sample: EncodedSample)

    /**
     * Abort the publish.
     */
    fun abort(token: Long)

    /**
     * Normal close with a terminal reason.
     */
    fun close(token: Long, reason: String)
}
