package video.pose.app.ui.people

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class BrightnessRestoreDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val previous: Float,
    private val window: Window?,
) : DisposableEffectResult {
    /**
     * Unregisters the lifecycle observer, then sets the window brightness back to [previous].
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        restoreBrightness(previous, window)
    }
}
