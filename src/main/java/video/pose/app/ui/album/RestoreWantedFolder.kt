package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.chat.ShareOpenRequests
import video.pose.app.ui.library.ReviewFolders

// Applies the wanted folder on the scope it was raised for, once the shown
// library lists it.
internal suspend fun restoreWantedFolder(
    shownLibrary: State<ReviewFolders?>,
    library: ReviewFolders?,
    wantedFolder: State<String?>,
    folderId: MutableState<String?>,
) {
    // The request only applies to the scope it was raised for.
    val id = wantedFolder.value ?: return
    // A request that is no longer fresh is discarded, not kept.
    if (!ShareOpenRequests.fresh()) return ShareOpenRequests.clearFolder()
    // These early returns keep the request, so it can apply later.
    if (shownLibrary.value == null) return
    if (ShareOpenRequests.folderChannel != library?.scope) return
    val shown = withTimeoutOrNull(10_000L) {
        folderShownIn(shownLibrary, id)
    }
    // Cleared even on timeout. The folder opens only if listed within ten seconds.
    ShareOpenRequests.clearFolder()
    if (shown == true) folderId.value = id
}
