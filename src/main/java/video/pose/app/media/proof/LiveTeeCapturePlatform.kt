/*
 * Wraps another capture platform so that each opened session's sink is replaced by a tee built
 * from the original sink and request. The newest tee is exposed as current, and a small token map
 * lets abort reach the right tee.
 */
package video.pose.app.media.proof

import java.util.concurrent.ConcurrentHashMap
import video.pose.core.media.CaptureOpenRequest
import video.pose.core.media.CapturePlatform
import video.pose.core.media.CaptureSink
import video.pose.core.media.EncodedSampleTee

class LiveTeeCapturePlatform(
    private val delegate: CapturePlatform,
    private val teeFor: (CaptureSink, CaptureOpenRequest) -> EncodedSampleTee,
    private val afterOpen: (EncodedSampleTee, CaptureOpenRequest) -> Unit,
) : CapturePlatform {
    @Volatile
    var current: EncodedSampleTee? = null
        private set
    private val byToken = ConcurrentHashMap<Long, EncodedSampleTee>()

    override fun open(r: CaptureOpenRequest) {
        val tee = teeFor(r.sink, r)
        current = tee
        byToken[r.token] = tee
        if (byToken.size > MAX_TRACKED) {
            // Tokens are trimmed smallest first, so with nine entries the lowest token is dropped
            // and eight remain.
            byToken.keys.sorted().take(byToken.size - MAX_TRACKED).forEach(byToken::remove)
        }
        delegate.open(r.copy(sink = tee))
        runCatching { afterOpen(tee, r) }
    }

    override fun close(token: Long) = delegate.close(token)

    override fun abort(token: Long) {
        // Falls back to the newest tee when the token was trimmed or never tracked; a failing
        // abortLive does not prevent the delegate abort.
        runCatching { (byToken[token] ?: current)?.abortLive() }
        delegate.abort(token)
    }

    override fun requestSyncFrame(token: Long) = delegate.requestSyncFrame(token)

    override fun setVideoBitrate(token: Long, bps: Int): Boolean =
        delegate.setVideoBitrate(token, bps)

    override fun isIdle(): Boolean = delegate.isIdle()

    private companion object {
        const val MAX_TRACKED = 8
    }
}
