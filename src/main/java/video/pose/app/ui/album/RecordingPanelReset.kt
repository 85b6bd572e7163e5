/*
 * Resets the recording panel to NONE when no voiceover recording is active, leaving it untouched
 * while one exists.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import video.pose.app.media.VoiceoverSession
import video.pose.app.ui.album.player.comments.RecordingPanel

private suspend fun resetRecordingPanel(
    voRecording: MutableState<VoiceoverSession.Recording?>,
    recordingPanel: MutableState<RecordingPanel>
) {
    if (voRecording.value == null) recordingPanel.value = RecordingPanel.NONE
}
