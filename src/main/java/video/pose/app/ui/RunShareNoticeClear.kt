package video.pose.app.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

// The notice is transient; it clears after 4 seconds.
suspend fun runShareNoticeClear(runShareNotice: MutableState<String?>) {
    // A null notice returns at once. Otherwise the notice is cleared after 4000 ms, whatever it
    // holds by then.
    if (runShareNotice.value != null) {
        delay(4000)
        runShareNotice.value = null
    }
}
