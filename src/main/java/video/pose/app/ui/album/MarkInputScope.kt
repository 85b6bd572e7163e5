/*
 * Turns each pointer gesture into either a one-finger stroke of content-space points or a
 * two-finger zoom and pan transform, reporting through the callbacks. When admission is given, a
 * sampler coroutine samples the watch once per frame, and the event loop also samples it. A failed
 * sample discards the stroke. The finally block cancels the sampler however the gesture ends,
 * including the level path.
 */
package video.pose.app.ui.album

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** 标记输入手势管线。用 [PointerInputScope.awaitEachGesture] *逐事件* 派发：两指走 transform、单指走 stroke。
 *  起笔时若 [admission] 未就绪，则吞掉整套手势；否则（有 [admission] 时）另起逐帧采样协程，松手后取消。
 *  [level] != null 且 [kind] 为 [MarkKind.LEVEL] 时交给 [levelGesture]。
 *  双指：一旦 pressed.size > 1 发 [onMove] emptyList() **清掉单指残留** → 之后仅经 [onTransform] 平移/缩放（不进点串）；
 *  提笔时若进入过双指模式，**只收尾 transform**（[onTransformEnd]），[onStroke] 收到空串。
 *  [toContent]：屏幕点 → 内容坐标。 */
internal suspend fun PointerInputScope.markInputScope(
    admission: GestureAdmission?,
    level: MarkLevelInput?,
    kind: () -> MarkKind,
    onDown: () -> Unit,
    onMove: (List<Int>) -> Unit,
    toContent: (Offset) -> Pair<Int, Int>,
    onStroke: (List<Int>) -> Unit,
    onTransform: (zoom: Float, pan: Offset, centroid: Offset) -> Unit,
    onTransformEnd: () -> Unit,
): Unit = coroutineScope {
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        down.consume()
        onDown()
        // This check runs after onDown, so onDown fires even for a gesture that is then swallowed.
        // No sampler is started in that case.
        if (admission != null && !admission.ready()) { consumeGesture(); return@awaitEachGesture }
        val watch: GestureWatch? = admission?.let { GestureWatch(it) }
        val sampler: Job? = watch?.let { w ->
            launch {
                // watch exists only when admission is non-null.
                admission.loopStarted()
                try {
                    // The loop runs until it is cancelled at gesture end, and its finally pairs
                    // each loopStarted with loopEnded.
                    while (true) { withFrameNanos { }; w.sample() }
                } finally { admission.loopEnded() }
            }
        }
        try {
            val setLevel: MarkLevelInput? = level
            // kind is read again for each gesture, so a switch to LEVEL applies from the next
            // down.
            if (setLevel != null && kind() == MarkKind.LEVEL) {
                // 等级尺：交给 levelGesture，不进点串。
                levelGesture(setLevel, down, onTransform, watch)
                return@awaitEachGesture
            }
            val stroke = StrokeBuffer(kind())
            // The down point seeds the buffer, so a tap with no movement still commits one point.
            val (downX, downY) = toContent(down.position)
            stroke.add(downX, downY)
            var multi = false
            var disturbed = false
            while (true) {
                val event = awaitPointerEvent()
                val active = event.changes.filter { it.pressed }
                if (active.isNotEmpty()) {
                    // 采样不通过即作废本笔，清掉预览。
                    if (watch != null && !disturbed && !watch.sample()) { disturbed = true; onMove(emptyList()) }
                    // Once multi is set it stays true, so returning to one finger adds no more
                    // points.
                    if (active.size > 1) {
                        if (!multi) { multi = true; onMove(emptyList()) } // 一次性清掉双指前的单指残留
                        onTransform(event.calculateZoom(), event.calculatePan(), event.calculateCentroid())
                    } else if (!multi && !disturbed) {
                        val (x, y) = toContent(active[0].position)
                        stroke.add(x, y); onMove(stroke.points())
                    }
                    event.changes.forEach { it.consume() }
                } else {
                    if (multi) onTransformEnd()
                    // 松手时再采样一次，不通过则不提交。
                    if (watch != null && !watch.sample()) disturbed = true
                    // For example, one finger with three clean moves commits four points, while a
                    // second finger or a failed sample commits an empty list.
                    onStroke(if (multi || disturbed) emptyList() else stroke.points())
                    return@awaitEachGesture
                }
            }
        } finally {
            sampler?.cancel()
        }
    }
}
