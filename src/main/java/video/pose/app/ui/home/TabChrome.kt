package video.pose.app.ui.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Chrome one tab asks the shell not to show.
 */
class TabChrome {
    /**
     * Backed by Compose state, so a write recomposes whatever reads it.
     */
    var hidden by mutableStateOf(false)

    /** Asks the shell to hide the tab bar. */
    var tabBarHidden by mutableStateOf(false)
}
