/*
 * Decorates a capture platform so that every open request and most sink callbacks are recorded in
 * a ProofEventLog. open logs the request, then gives the delegate a copy whose sink is an
 * ObservingSink. The delegate's callbacks pass through that wrapper, which logs first and then
 * forwards. The remaining platform calls are forwarded unchanged.
 */
package video.pose.app.media.proof

import video.pose.core.media.CaptureOpenRequest
import video.pose.core.media.CapturePlatform
import video.pose.core.media.CaptureSink
import video.pose.core.media.EncodedSample
import video.pose.core.media.InitResult
import video.pose.core.media.OpenedCapture
import video.pose.core.media.TrackKind

/**
 * 任意 delegate の CapturePlatform → CaptureSink を ProofEventLog に記録する。
 */
class ObservedCapturePlatform(
    private val delegate: CapturePlatform,
    private val log: ProofEventLog,
) : CapturePlatform {

    override fun open(r: CaptureOpenRequest) {
        log.onOpenRequested(r.token, r.plan, r.audio)
        // Only the sink differs in the copy; the delegate receives every other request field as
        // given.
        delegate.open(r.copy(sink = ObservingSink(r.sink, log)))
    }

    override fun close(token: Long) = delegate.close(token)
    override fun abort(token: Long) = delegate.abort(token)
    override fun requestSyncFrame(token: Long) = delegate.requestSyncFrame(token)
    override fun setVideoBitrate(token: Long, bps: Int): Boolean = delegate.setVideoBitrate(token, bps)
    override fun isIdle(): Boolean = delegate.isIdle()

    /**
     * Because it logs before forwarding, an entry is recorded even if the wrapped sink then
     * throws.
     */
    private class ObservingSink(
        private val sink: CaptureSink,
        private val log: ProofEventLog,
    ) : CaptureSink {
        override fun onOpened(token: Long, actual: OpenedCapture) {
            log.onOpened(token, actual)
            sink.onOpened(token, actual)
        }
        override fun onInit(token: Long, kind: TrackKind, init: InitResult) {
            log.onInit(token, kind, init)
            sink.onInit(token, kind, init)
        }
        override fun onSample(token: Long, kind: TrackKind, s: EncodedSample) {
            log.onSample(token, kind, s)
            sink.onSample(token, kind, s)
        }
        // Timing retraction and evidence-closed callbacks are forwarded without a log entry.
        override fun onTimingRetracted(token: Long) = sink.onTimingRetracted(token)
        override fun onTimingEvidenceClosed(token: Long) = sink.onTimingEvidenceClosed(token)
        override fun onFailed(token: Long, reason: String) {
            log.onFailed(token, reason)
            sink.onFailed(token, reason)
        }
        override fun onClosed(token: Long, clean: Boolean) {
            log.onClosed(token, clean)
            sink.onClosed(token, clean)
        }
    }
}
