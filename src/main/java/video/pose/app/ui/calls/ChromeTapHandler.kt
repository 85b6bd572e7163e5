package video.pose.app.ui.calls

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// The tap-to-toggle handler for the chrome: when the slots allow auto-hide, each tap flips the
// chrome's visibility and counts the touch.
internal class ChromeTapHandler(
  private val slots: InCallSlots,
  private val chrome: MutableState<Boolean>,
  private val touches: MutableState<Int>,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    // Checked once when pointer input starts. Without auto-hide, no tap detector is installed and
    // taps leave the chrome and touch count unchanged.
    if (slots.chromeAutoHide) {
      detectTapGestures(onTap = {
        chrome.value = !chrome.value; touches.value = touches.value + 1
      })
    }
  }
}
