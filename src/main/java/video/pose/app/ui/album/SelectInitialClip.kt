package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import video.pose.app.album.ClipKey

// Opened on a given clip: start in Select mode with only that clip ticked.
private fun selectInitialClip(
    initialSelection: ClipKey?,
    selecting: MutableState<Boolean>,
    selectedIds: MutableState<List<String>>,
) {
    val clip = initialSelection ?: return
    selecting.value = true
    // The selection id is the session id and run id joined by a slash, e.g. "s1/r2".
    selectedIds.value = listOf(clip.sessionId + "/" + clip.runId)
}
