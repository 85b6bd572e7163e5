package video.pose.app.ui.album.player.comments

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

/**
 * Watches pointer events on the Initial pass without consuming them and calls [onClose] once per
 * press when the pointer has moved more than [thresholdPx] below the point where it went down.
 * Any event other than a press or a move disarms the gesture.
 */
internal suspend fun AwaitPointerEventScope.awaitSwipeDownToClose(thresholdPx: Float, onClose: () -> Unit) {
    var startY = 0f
    var armed = false
    var dismissed = false
    while (true) {
        // Initial pass sees each event before child handlers, so the swipe is noticed even when a
        // child consumes the move.
        val ev = awaitPointerEvent(PointerEventPass.Initial)
        when (ev.type) {
            PointerEventType.Press -> {
                startY = ev.changes.first().position.y
                armed = true; dismissed = false
            }
            PointerEventType.Move -> if (armed && !dismissed) {
                val dy = ev.changes.first().position.y - startY
                // Latching dismissed keeps later moves in the same press from calling onClose
                // again.
                if (dy > thresholdPx) { dismissed = true; onClose() }
            }
            else -> {
                // Release, exit or any other event type disarms until the next press.
                armed = false; dismissed = false
            }
        }
    }
}
