/*
 * Unregisters a lifecycle observer when its Compose effect is disposed.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class RemoveObserverOnDispose(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Removal needs the same owner's lifecycle the observer was added to.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
