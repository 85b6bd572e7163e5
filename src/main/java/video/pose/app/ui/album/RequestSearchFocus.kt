package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

/**
 * Pulls focus into the search box while [searching] is on.
 */
internal suspend fun requestSearchFocus(
    searchFocus: FocusRequester,
    searching: MutableState<Boolean>,
) {
    // When searching is off, focus is left where it is.
    if (searching.value) searchFocus.requestFocus()
}
