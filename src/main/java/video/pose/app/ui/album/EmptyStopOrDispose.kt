/*
 * Lifecycle stop-or-dispose result that does no work when the effect stops or is disposed.
 */
package video.pose.app.ui.album

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

class EmptyStopOrDispose(
    private val scope: LifecycleStartStopEffectScope,
) : LifecycleStopOrDisposeEffectResult {
    override fun runStopOrDisposeEffect() {
        // stop/dispose 时不做任何操作。
    }
}
