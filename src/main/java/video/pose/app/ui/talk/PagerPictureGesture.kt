package video.pose.app.ui.talk

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import kotlin.math.abs

/**
 * Picture gestures. Two pointers zoom and pan; when zoomed, one pointer pans the image and,
 * once it can't pan further, a horizontal drag pages; when unzoomed, a downward drag closes
 * the viewer. Consumes only what it acts on.
 */
internal suspend fun PointerInputScope.pagerPictureGesture(
    zoom: PictureZoom,
    onPage: (dir: Int) -> Unit,
    closeDown: Float,
    box: MutableState<IntSize>,
    closeNow: State<() -> Unit>,
) = awaitEachGesture {
    // Unconsumed is not required, so the gesture starts even if a child already took the down.
    val down = awaitFirstDown(requireUnconsumed = false)
    val start = down.position
    var paged = false // one page per gesture
    var downSwipe = false
    while (true) {
        val event = awaitPointerEvent()
        val live = event.changes.filter { it.pressed }
        if (live.size >= 2) {
            val zoomChange = event.calculateZoom()
            val pan = event.calculatePan()
            if (zoomChange != 1f || pan != Offset.Zero) {
                val size = box.value
                // The centroid is made relative to the box centre before zooming.
                val centroid = event.calculateCentroid(useCurrent = true) -
                    Offset(size.width / 2f, size.height / 2f)
                zoom.zoomBy(zoomChange, centroid, pan)
                event.changes.forEach { it.consume() }
            }
        } else if (live.size == 1) {
            val change = live.first()
            val drag = change.position - change.previousPosition
            if (zoom.zoomed) {
                if (drag != Offset.Zero) {
                    // A zoomed drag pans the image; when it can't pan, a horizontal
                    // drag pages instead.
                    if (zoom.panBy(drag)) {
                        change.consume()
                    } else if (!paged &&
                        abs(drag.x) > abs(drag.y) && abs(drag.x) > 2f
                    ) {
                        paged = true
                        // A rightward drag (x > 0) pages back (-1), a leftward one forward (+1).
                        onPage(if (drag.x > 0) -1 else 1)
                        change.consume()
                    }
                }
            } else if (drag != Offset.Zero) {
                // Measured from the first down, not per event, so a slow drag still adds up past
                // closeDown.
                val totalDrag = change.position - start
                // The drag must be mostly vertical, over 1.5 times its sideways part; once set, it
                // stays set.
                if (!downSwipe && totalDrag.y > closeDown &&
                    totalDrag.y > abs(totalDrag.x) * 1.5f
                ) {
                    downSwipe = true
                }
                // Consumed only after the swipe is recognised, so earlier moves still reach the
                // pager.
                if (downSwipe) change.consume()
            }
        }
        if (live.isEmpty()) break
    }
    // Closing waits until every pointer is up, and is skipped if a pinch zoomed in meanwhile.
    if (downSwipe && !zoom.zoomed) closeNow.value()
}
