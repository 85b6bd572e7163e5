/*
 * Passes drag gestures to a move callback as offsets divided by the fitted content width and
 * height, and skips detection entirely while busy.
 */
package video.pose.app.ui.target

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 检测拖动手势:busy 时直接返回,不检测;
 * 否则消费事件,位移按内容区尺寸归一化(/fitW、/fitH)后交给 currentMove。
 */
internal suspend fun PointerInputScope.targetDrag(
    busy: Boolean,
    fitW: Float,
    fitH: Float,
    currentMove: State<(Float, Float) -> Unit>,
) {
    if (busy) return
    detectDragGestures { change, drag ->
        change.consume()
        // Reading the state on every event uses the latest callback; a 50px drag on a 500px-wide
        // area gives 0.1.
        currentMove.value(drag.x / fitW, drag.y / fitH)
    }
}
