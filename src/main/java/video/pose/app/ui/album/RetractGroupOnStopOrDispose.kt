/*
 * Lifecycle stop-or-dispose result that saves a resume point from the controller's current view,
 * then retracts the published group and releases the controller, at most once while the stopped
 * flag stays true.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult
import video.pose.app.ui.album.compare.CompareGroupController

class RetractGroupOnStopOrDispose(
    private val scope: LifecycleStartStopEffectScope,
    private val controller: CompareGroupController,
    private val stopped: MutableState<Boolean>,
    private val aligning: MutableState<Boolean>,
    private val resumeAt: MutableState<CompareResume?>,
    private val publishedGroup: MutableState<CompareGroupView?>,
    private val onGroupNow: State<((CompareGroupView?) -> Unit)?>,
) : LifecycleStopOrDisposeEffectResult {
    override fun runStopOrDisposeEffect() {
        if (!stopped.value) {
            // The resume point is only overwritten when CompareResume.of returns non-null, so a
            // null result keeps any earlier value.
            CompareResume.of(controller.view.value, aligning.value)?.let { resumeAt.value = it }
            stopped.value = true
            retractGroup(publishedGroup, onGroupNow, controller)
            controller.release()
        }
    }
}
