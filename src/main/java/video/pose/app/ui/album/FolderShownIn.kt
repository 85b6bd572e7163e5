package video.pose.app.ui.album

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first
import video.pose.app.ui.library.ReviewFolders

// Waits until the shown library lists the wanted folder.
internal suspend fun folderShownIn(shownLibrary: State<ReviewFolders?>, id: String) =
    snapshotFlow { shownLibrary.value?.view?.folders?.contains(id) == true }.first(foundFlag)
