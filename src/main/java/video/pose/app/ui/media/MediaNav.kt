package video.pose.app.ui.media

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Compose state, so composables reading inPublic recompose when the tab changes.
 */
object MediaNav {
    // True while the public (demo) tab is active.
    var inPublic by mutableStateOf(false)
}
