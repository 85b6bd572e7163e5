package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import video.pose.app.ui.media.SessionWindow

/**
 * Clears the folder filter whenever a session window is set.
 */
internal suspend fun clearFolderOnSessionChange(
    session: SessionWindow?,
    folderId: MutableState<String?>,
) {
    // A null session leaves the folder filter unchanged.
    if (session != null) folderId.value = null
}
