/*
 * A DisposableEffect result that removes the given observer from the given Lifecycle when the
 * effect is disposed.
 */
package video.pose.app.ui.account

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class SloganObserverDisposable(
  private val lifecycle: Lifecycle,
  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
  override fun dispose() {
    lifecycle.removeObserver(observer)
  }
}
