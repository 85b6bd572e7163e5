package video.pose.app.ui.calls

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Auto-hide the chrome after a short idle period.
internal suspend fun autoHideChrome(bleed: Boolean, slots: InCallSlots, chrome: MutableState<Boolean>) {
  if (bleed && slots.chromeAutoHide && chrome.value) {
    // The conditions are checked only before this four-second wait, and cancelling the caller
    // during it leaves the chrome shown.
    delay(4000)
    chrome.value = false
  }
}
