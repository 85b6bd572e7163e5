/*
 * Waits five seconds, then plays the feedback's stop-waiting cue for the latest view with the
 * current haptics, sound and voice options, if there is such a cue. It then suspends until
 * cancelled.
 */
package video.pose.app.ui

import androidx.compose.runtime.State
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import video.pose.app.rider.RiderControl

internal suspend fun stopWaitingCue(
    rider: RiderControl?,
    emptyRider: MutableStateFlow<RiderControl.View>,
    feedback: RecordingFeedback,
    feedbackOptions: State<Triple<Boolean, Boolean, Boolean>>,
    feedbackSink: AndroidRecordingFeedback,
) {
    delay(5000L)
    val latest = rider?.view?.value ?: emptyRider.value
    feedback.stopWaiting(latest)?.let { cue ->
        val (haptics, sounds, voice) = feedbackOptions.value
        feedbackSink.play(cue, haptics, sounds, voice)
    }
    // Holds the block until cancelled, so the cue plays at most once per start.
    awaitCancellation()
}
