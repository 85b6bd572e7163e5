/*
 * Prepares voice output when recording voice is on, and silences the feedback sink otherwise.
 */
package video.pose.app.ui

import androidx.compose.runtime.State

private suspend fun recordingVoiceEffect(
    feedbackSink: AndroidRecordingFeedback,
    recordingVoice: State<Boolean>,
) {
    val voice = recordingVoice.value
    if (voice) feedbackSink.prepareVoice() else feedbackSink.silence()
}
