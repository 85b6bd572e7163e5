package video.pose.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import video.pose.app.camera.CaptureController

/**
 * The viewfinder's `onDispose` result: closes the handle held by this composition, if any.
 */
internal class ViewfinderDisposable(
    private val owner: CaptureController,
    private val mine: MutableState<CaptureController.ViewfinderHandle?>,
) : DisposableEffectResult {
    /**
     * A null value means this composition holds no handle, so nothing is closed.
     */
    override fun dispose() {
        mine.value?.let(owner::closeViewfinder)
    }
}
