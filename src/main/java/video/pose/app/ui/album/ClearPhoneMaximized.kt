/*
 * Unconditionally resets the shared flag, so repeated calls change nothing further.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.MutableState

/**
 * Clears the phone-maximized state.
 */
internal suspend fun clearPhoneMaximized(
    phoneMaximized: MutableState<Boolean>,
) {
    phoneMaximized.value = false
}
