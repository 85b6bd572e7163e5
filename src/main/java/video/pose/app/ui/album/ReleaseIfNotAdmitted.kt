/*
 * Tears down a compare group once when it is not admitted: marks it stopped, calls retractGroup
 * with the published view, then releases the controller.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import video.pose.app.ui.album.compare.CompareGroupController

fun releaseIfNotAdmitted(
    admitted: Boolean,
    controller: CompareGroupController,
    stopped: MutableState<Boolean>,
    publishedGroup: MutableState<CompareGroupView?>,
    onGroupNow: State<((CompareGroupView?) -> Unit)?>,
) {
    // The stopped flag keeps repeated calls from releasing twice.
    if (!admitted && !stopped.value) {
        stopped.value = true
        retractGroup(publishedGroup, onGroupNow, controller)
        controller.release()
    }
}
