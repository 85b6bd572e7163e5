/*
 * Ends a Compose disposable effect: it detaches the lifecycle observer and then writes the saved
 * screen brightness back to the window.
 */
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
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        restoreBrightness(previous, window)
    }
}

/** Gives [window] back the brightness it had before it was raised. */
internal fun restoreBrightness(previous: Float, window: Window?) {
    // A null window has no brightness to restore.
    window ?: return
    // Assigning the attributes back to the window is what applies the changed brightness; changing
    // the returned params alone does not.
    window.attributes = window.attributes.also { it.screenBrightness = previous }
}
