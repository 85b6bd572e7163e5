package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import video.pose.app.ui.album.compare.CompareGroupController
import video.pose.app.ui.album.compare.ComparePhase
import video.pose.app.ui.album.compare.CompareView

/** Applies the pending resume to the controller once the group is READY, then sets the
 *  aligning state from its unlinked flag. The pending value is cleared before it is applied,
 *  so it is applied at most once. */
internal suspend fun applyPendingResume(
    controller: CompareGroupController,
    resumeAt: MutableState<CompareResume?>,
    view: State<CompareView>,
    aligning: MutableState<Boolean>,
) {
    val at = resumeAt.value ?: return
    // The resume stays pending while not READY, so a later call can apply it.
    if (view.value.phase != ComparePhase.READY) return
    // Cleared before apply, so if apply throws, the resume is dropped, not retried.
    resumeAt.value = null
    at.apply(controller)
    aligning.value = at.unlinked
}
