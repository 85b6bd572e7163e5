package video.pose.app.calls

import android.media.projection.MediaProjection
import android.os.Handler

/**
 * A [ProjectionHandle] backed by the platform [MediaProjection]; stop callbacks
 * are delivered on [handler].
 */
class AndroidProjection(
    val projection: MediaProjection,
    private val handler: Handler,
) : ProjectionHandle {
    override fun onStop(callback: () -> Unit) {
        // Each call adds another registration, so every registered callback runs on the thread of
        // [handler] when the projection stops.
        projection.registerCallback(
            object : MediaProjection.Callback() {
                override fun onStop() = callback()
            },
            handler,
        )
    }

    override fun stop() = projection.stop()
}
