package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import video.pose.app.ui.album.compare.CompareGroupController
import video.pose.app.ui.album.compare.ComparePhase
import video.pose.app.ui.album.compare.CompareView

/** Applies the initial arrangement to the controller once the group is READY: the offsets
 *  (only when there is one per source), the focus coerced to the source range, the position
 *  and, if requested, a paused start. Runs at most once; a pending resume takes precedence
 *  and only marks the arrangement as applied. */
internal suspend fun applyInitialArrangement(
    initialArrangement: CompareArrangement?,
    sources: List<CompareSource>,
    controller: CompareGroupController,
    startPaused: Boolean,
    resumeAt: MutableState<CompareResume?>,
    appliedReopen: MutableState<Boolean>,
    view: State<CompareView>,
) {
    val arrangement = initialArrangement ?: return
    // A pending resume wins; marking applied stops the arrangement from overriding it after the
    // resume.
    if (resumeAt.value != null) {
        appliedReopen.value = true
        return
    }
    // When the group is not READY, nothing is marked, so a later call can try again.
    if (!appliedReopen.value && view.value.phase == ComparePhase.READY) {
        // On a count mismatch all offsets are skipped rather than a partial set applied.
        if (arrangement.offsetsUs.size == sources.size) {
            arrangement.offsetsUs.forEachIndexed { i, o -> controller.setOffset(i, o) }
        }
        // Clamped, e.g. focus 5 with three sources becomes 2.
        controller.setFocus(arrangement.focus.coerceIn(0, sources.lastIndex))
        // A zero or negative position leaves the controller where it is.
        if (arrangement.positionUs > 0) {
            controller.seekCommon(arrangement.positionUs)
        }
        if (startPaused) controller.setPlaying(false)
        appliedReopen.value = true
    }
}
