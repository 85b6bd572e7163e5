/*
 * Compose dispose result that, on disposal, passes the published group and callback to
 * retractGroup and then releases the controller.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import video.pose.app.ui.album.compare.CompareGroupController

class RetractGroupOnDispose(
    private val controller: CompareGroupController,
    private val publishedGroup: MutableState<CompareGroupView?>,
    private val onGroupNow: State<((CompareGroupView?) -> Unit)?>,
) : DisposableEffectResult {
    /**
     * It checks no stopped flag, so each disposal retracts and releases again.
     */
    override fun dispose() {
        retractGroup(publishedGroup, onGroupNow, controller)
        controller.release()
    }
}
