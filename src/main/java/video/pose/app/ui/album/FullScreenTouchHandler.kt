/*
 * Provides a pointer-input handler that runs countFullScreenTouches inside one
 * awaitPointerEventScope, passing it the shared touch counter.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Pointer input that tracks the full-screen touches. */
internal class FullScreenTouchHandler(
    private val fullScreenTouches: MutableIntState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The counter is a MutableIntState, so composables that read it can observe the updates
        // countFullScreenTouches makes.
        awaitPointerEventScope { countFullScreenTouches(fullScreenTouches) }
    }
}
