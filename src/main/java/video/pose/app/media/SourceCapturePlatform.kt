package video.pose.app.media

import java.util.concurrent.ConcurrentHashMap
import video.pose.core.media.CaptureOpenRequest
import video.pose.core.media.CapturePlatform
import video.pose.core.media.CaptureSource

/**
 * Owns the camera platform and the screen engine together: each capture opens on the platform its
 * plan's source names (the screen engine's current one for SCREEN), and later calls for its token
 * go to that same platform. A screen run with no armed screen platform fails at once.
 */
internal class SourceCapturePlatform(
    private val camera: CapturePlatform,
    private val screen: ScreenCaptureEngine,
) : CapturePlatform {
    private val opened = ConcurrentHashMap<Long, CapturePlatform>()

    override fun isIdle(): Boolean = camera.isIdle() && screen.platform?.isIdle() != false

    override fun open(r: CaptureOpenRequest) {
        val platform = when (r.plan.source) {
            CaptureSource.CAMERA -> camera
            CaptureSource.SCREEN -> screen.platform ?: return r.sink.onFailed(r.token, "screen_capture_not_armed")
        }
        opened[r.token] = platform
        platform.open(r)
    }

    override fun abort(token: Long) {
        opened.remove(token)?.abort(token)
    }

    override fun close(token: Long) {
        opened.remove(token)?.close(token)
    }

    override fun requestSyncFrame(token: Long) {
        opened[token]?.requestSyncFrame(token)
    }

    override fun setVideoBitrate(token: Long, bps: Int): Boolean = opened[token]?.setVideoBitrate(token, bps) == true
}
