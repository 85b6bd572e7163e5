package video.pose.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import video.pose.app.camera.CaptureController

internal class ViewfinderDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val handle: CaptureController.ViewfinderHandle?,
    private val owner: CaptureController,
) : DisposableEffectResult {
    /**
     * Stops lifecycle callbacks first, then hides the viewfinder; with a null handle only the
     * observer is removed.
     */
    override fun dispose() {
        lifecycle.removeObserver(observer)
        handle?.let { owner.setViewfinderVisible(it, false) }
    }
}
