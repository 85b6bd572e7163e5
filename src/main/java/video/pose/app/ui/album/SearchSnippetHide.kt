package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Shows the search snippet for a few seconds, then hides it.
internal suspend fun hideSearchSnippet(
    searchSnippet: SearchSnippet?,
    snippetShown: MutableState<Boolean>
) {
    if (searchSnippet != null) {
        snippetShown.value = true
        // If cancelled during this delay, the snippet stays shown.
        delay(3_000)
        snippetShown.value = false
    }
}
