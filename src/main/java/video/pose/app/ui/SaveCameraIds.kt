/*
 * Saves the view's selected camera ids as the last ones used, but only while a run exists and the
 * selection is non-empty.
 */
package video.pose.app.ui

import androidx.compose.runtime.State
import video.pose.app.AppGraph
import video.pose.app.rider.RiderControl

internal suspend fun saveCameraIds(
    graph: AppGraph,
    recordingView: State<RiderControl.View>,
) {
    val ids = recordingView.value.selectedCameraIds
    if (recordingView.value.run != null && ids.isNotEmpty()) {
        graph.appSettings.setLastCameraIds(ids)
    }
}
