/*
 * Feeds recording-view updates into cue playback. It first baselines the feedback with the current
 * view, then collects the rider's view, or the fallback flow when there is no rider, until
 * cancelled.
 */
package video.pose.app.ui

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.MutableStateFlow
import video.pose.app.rider.RiderControl

internal suspend fun feedbackRiderCollector(
    rider: RiderControl?,
    emptyRider: MutableStateFlow<RiderControl.View>,
    feedback: RecordingFeedback,
    feedbackSink: AndroidRecordingFeedback,
    feedbackOptions: State<Triple<Boolean, Boolean, Boolean>>,
) {
    val source = rider?.view ?: emptyRider
    feedback.baseline(source.value)
    try {
        source.collect(
            RecordingCueCollector(feedbackOptions, feedback, feedbackSink),
        )
    } catch (throwable: Throwable) {
        // Cancellation or failure silences output, then rethrows so cancellation still propagates.
        feedbackSink.silence()
        throw throwable
    }
}
