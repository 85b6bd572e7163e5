package video.pose.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import video.pose.app.camera.CaptureController

/**
 * The viewfinder's `onDispose` result: closes the handle held by this composition, if any.
 * Built with a lifecycle and observer instead, it stops lifecycle callbacks first, then hides the
 * viewfinder; with a null handle only the observer is removed.
 */
internal class ViewfinderDisposable(
    private val owner: CaptureController,
    private val mine: MutableState<CaptureController.ViewfinderHandle?>? = null,
    private val lifecycle: Lifecycle? = null,
    private val observer: LifecycleEventObserver? = null,
    private val handle: CaptureController.ViewfinderHandle? = null,
) : DisposableEffectResult {
    constructor(
        lifecycle: Lifecycle,
        observer: LifecycleEventObserver,
        handle: CaptureController.ViewfinderHandle?,
        owner: CaptureController,
    ) : this(owner, null, lifecycle, observer, handle)

    /**
     * A null value means this composition holds no handle, so nothing is closed.
     */
    override fun dispose() {
        if (observer != null) lifecycle?.removeObserver(observer)
        handle?.let { owner.setViewfinderVisible(it, false) }
        mine?.value?.let(owner::closeViewfinder)
    }
}
