/*
 * Wraps a lifecycle and one of its observers as a Compose disposable-effect result, so disposing
 * the effect detaches that observer.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Removes [observer] from [lifecycle] when disposed. */
internal class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * The class never adds the observer itself, so callers register it before handing this out.
     */
    override fun dispose() = lifecycle.removeObserver(observer)
}
