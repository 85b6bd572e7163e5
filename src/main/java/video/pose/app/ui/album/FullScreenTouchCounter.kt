package video.pose.app.ui.album

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

/** Counts presses on the fullscreen surface in the initial pass, without consuming them. */
internal suspend fun AwaitPointerEventScope.countFullScreenTouches(fullScreenTouches: MutableIntState) {
  // Never returns and ends only when the enclosing pointer-input coroutine is cancelled.
  while (true) {
    val event = awaitPointerEvent(PointerEventPass.Initial)
    // Only presses count, and nothing is consumed, so child handlers still receive them.
    if (event.type == PointerEventType.Press) fullScreenTouches.intValue = fullScreenTouches.intValue + 1
  }
}
