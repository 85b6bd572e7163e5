package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Trim notice: cleared three seconds after it is shown. */
internal suspend fun clearTrimNoticeAfterDelay(trimNotice: MutableState<String?>) {
    // A null notice needs no timer, so this returns at once.
    if (trimNotice.value != null) {
        delay(3000)
        trimNotice.value = null
    }
}
