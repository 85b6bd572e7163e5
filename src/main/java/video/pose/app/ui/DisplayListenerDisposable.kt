/*
 * A Compose effect result that unregisters the given display listener from the display manager
 * when the effect is disposed.
 */
package video.pose.app.ui

import android.hardware.display.DisplayManager
import androidx.compose.runtime.DisposableEffectResult

internal class DisplayListenerDisposable(
    private val displays: DisplayManager,
    private val listener: DisplayChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        displays.unregisterDisplayListener(listener)
    }
}
