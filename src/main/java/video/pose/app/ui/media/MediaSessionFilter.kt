package video.pose.app.ui.media

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import video.pose.app.ui.home.HomeTab

/**
 * Session filter handed to the media timeline. Back returns to Talk only when
 * the filter was opened from Talk.
 */
object MediaSessionFilter {
    var window: SessionWindow? by mutableStateOf(null)

    /**
     * Only openFromChat sets this; leave and backTab clear it.
     */
    var fromChat by mutableStateOf(false)
        private set

    fun openFromChat(value: SessionWindow) {
        fromChat = true
        window = value
    }

    fun leave() {
        window = null
        fromChat = false
    }

    /** Clears the filter and returns the tab to go back to: Talk if opened from Talk, else Record. */
    fun backTab(): HomeTab {
        // Read before leave(), which resets fromChat; reading it afterwards would always give
        // RECORD.
        val target = if (fromChat) HomeTab.TALK else HomeTab.RECORD
        leave()
        return target
    }
}
