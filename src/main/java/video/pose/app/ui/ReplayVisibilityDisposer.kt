/*
 * Ends a lifecycle observation when a Compose effect is disposed, removing the observer from the
 * lifecycle the owner holds at that moment.
 */
package video.pose.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ReplayVisibilityDisposer(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() { owner.lifecycle.removeObserver(observer) }
}
