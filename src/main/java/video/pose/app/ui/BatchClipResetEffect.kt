/*
 * Clears the selected batch clip whenever the screen is not Home or the tab is not Media.
 */
package video.pose.app.ui

import androidx.compose.runtime.MutableState
import video.pose.app.album.ClipKey
import video.pose.app.ui.home.HomeTab

private suspend fun batchClipResetEffect(screen: Screen, tab: HomeTab, batchClip: MutableState<ClipKey?>,) {
    if (screen != Screen.HOME || tab != HomeTab.MEDIA) batchClip.value = null
}
