package video.pose.app.ui.album

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

/**
 * Buffering-indicator gate. Clears the indicator immediately, then shows it only when the
 * group is stalled and the stall has lasted 600 ms.
 */
internal suspend fun showBufferingAfterStall(stall: Boolean, showBuffering: MutableState<Boolean>) {
    // Cleared first so that a stall which has ended hides the indicator at once.
    showBuffering.value = false
    if (stall) {
        // If cancelled during this delay, the indicator stays hidden.
        delay(600)
        showBuffering.value = true
    }
}
