/*
 * Detaches the given lifecycle observer from its owner's lifecycle when the Compose effect that
 * returned this result leaves composition.
 */
package video.pose.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val backupLifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        backupLifecycleOwner.lifecycle.removeObserver(observer)
    }
}
