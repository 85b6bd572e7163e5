/*
 * Unregisters a lifecycle observer once the Compose effect that added it is disposed.
 */
package video.pose.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class LifecycleObserverDisposer(private val lifecycle: Lifecycle, private val observer: LifecycleEventObserver) : DisposableEffectResult {
                override fun dispose() {
                    // Without this removal, the observer keeps receiving lifecycle events after
                    // leaving composition.
                    lifecycle.removeObserver(observer)
                }
            }
