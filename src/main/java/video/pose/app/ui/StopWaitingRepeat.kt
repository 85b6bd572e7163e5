/*
 * Replays the stop-waiting cue on each lifecycle start while an end is requested and can be
 * retried. The facts are read once per call, so a later change only takes effect when this is
 * called again.
 */
package video.pose.app.ui

import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.MutableStateFlow
import video.pose.app.rider.RiderControl

internal suspend fun stopWaitingRepeat(
    owner: LifecycleOwner,
    riderFacts: State<RootRiderFacts>,
    rider: RiderControl?,
    emptyRider: MutableStateFlow<RiderControl.View>,
    feedback: RecordingFeedback,
    feedbackOptions: State<Triple<Boolean, Boolean, Boolean>>,
    feedbackSink: AndroidRecordingFeedback,
) {
    if (riderFacts.value.endRequested && riderFacts.value.canRetryEnd) {
        // Each STARTED entry restarts the five-second wait. A stop within five seconds cancels it
        // before the cue.
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            stopWaitingCue(
                rider = rider,
                emptyRider = emptyRider,
                feedback = feedback,
                feedbackOptions = feedbackOptions,
                feedbackSink = feedbackSink,
            )
        }
    }
}
