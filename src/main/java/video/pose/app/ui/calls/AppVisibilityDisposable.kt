package video.pose.app.ui.calls

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import video.pose.app.calls.CallController

/**
 * App-visibility cleanup wrapped as a [DisposableEffectResult]: drop the
 * lifecycle observer AND clear the visible flag.
 */
class AppVisibilityDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val controller: CallController,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed before the flag is cleared, so it gets no further lifecycle
        // events once dispose has run.
        lifecycle.removeObserver(observer)
        // Leaving composition counts as not visible, whatever the lifecycle state is.
        controller.setAppVisible(false)
    }
}
