/*
 * Turns each rider view emitted by a flow into feedback cues and plays each cue through the
 * Android sink with the voice, tone and vibration switches, read fresh for every emission.
 */
package video.pose.app.ui

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.rider.RiderControl

internal class RecordingCueCollector(
    private val feedbackOptions: State<Triple<Boolean, Boolean, Boolean>>,
    private val feedback: RecordingFeedback,
    private val feedbackSink: AndroidRecordingFeedback,
) : FlowCollector<RiderControl.View> {
    override suspend fun emit(view: RiderControl.View) {
        val (voice, tones, vibration) = feedbackOptions.value
        for (cue in feedback.update(view)) {
            feedbackSink.play(cue, voice = voice, tones = tones, vibration = vibration)
        }
    }
}
