/*
 * Clears the open search state unless the current screen is the clip player or compare screen.
 */
package video.pose.app.ui

import androidx.compose.runtime.MutableState
import video.pose.app.ui.media.SearchOpen

internal suspend fun hideSearchOutsidePlayers(
    screen: MutableState<Screen>,
    searchOpen: MutableState<SearchOpen?>,
) {
        if (screen.value != Screen.CLIP_PLAYER && screen.value != Screen.COMPARE) searchOpen.value = null
}
