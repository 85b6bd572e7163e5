/*
 * Runs the feedback collector only while the owner is at least STARTED. Each stop cancels it,
 * which silences the sink. Each restart re-baselines from the current view.
 */
package video.pose.app.ui

import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.MutableStateFlow
import video.pose.app.rider.RiderControl

internal suspend fun feedbackRiderLifecycle(
    owner: LifecycleOwner,
    rider: RiderControl?,
    emptyRider: MutableStateFlow<RiderControl.View>,
    feedback: RecordingFeedback,
    feedbackSink: AndroidRecordingFeedback,
    feedbackOptions: State<Triple<Boolean, Boolean, Boolean>>,
) {
    // Suspends until the lifecycle is destroyed.
    owner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        feedbackRiderCollector(rider, emptyRider, feedback, feedbackSink, feedbackOptions)
    }
}
