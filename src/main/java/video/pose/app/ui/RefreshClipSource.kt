/*
 * Refreshes the clip source unless the clip player screen is showing.
 */
package video.pose.app.ui

import androidx.compose.runtime.MutableState
import video.pose.app.album.AlbumClips

internal suspend fun refreshClipSource(clipSource: AlbumClips, screen: MutableState<Screen>) {
        if (screen.value != Screen.CLIP_PLAYER) clipSource.refresh()
}
