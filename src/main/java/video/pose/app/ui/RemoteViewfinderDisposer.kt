/*
 * Serves as the cleanup result of a Compose disposable effect: its dispose ends the lifecycle
 * observation and releases the viewfinder's preview and, when there are any, its controls.
 */
package video.pose.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import video.pose.app.rider.RemoteViewfinderControls
import video.pose.app.rider.RiderPreview

internal class RemoteViewfinderDisposer(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val preview: RiderPreview,
    private val controls: RemoteViewfinderControls?,
) : DisposableEffectResult {
    // Stops observing the lifecycle and closes the preview and, if present, the controls.
    override fun dispose() {
        lifecycle.removeObserver(observer)
        preview.close()
        controls?.close()
    }
}
