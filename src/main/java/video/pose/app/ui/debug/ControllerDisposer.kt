/*
 * Lets a Compose disposable effect release its range-test controller: disposing the effect calls
 * the controller's dispose.
 */
package video.pose.app.ui.debug

import androidx.compose.runtime.DisposableEffectResult
import video.pose.app.nearby.rangetest.RangeTestController

internal class ControllerDisposer(
    private val controller: RangeTestController,
) : DisposableEffectResult {
    override fun dispose() {
        controller.dispose()
    }
}
