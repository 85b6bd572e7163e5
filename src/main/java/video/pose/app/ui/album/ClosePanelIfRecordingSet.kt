package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import video.pose.app.media.VoiceoverSession
import video.pose.app.ui.album.player.PanelController

/** Closes the panel once a voiceover recording is set, so the recording
 *  takes over the screen. */
fun closePanelIfRecordingSet(
    panelCtl: PanelController,
    voRecording: MutableState<VoiceoverSession.Recording?>,
) {
    // A null recording leaves the panel as it is; this function never opens it.
    if (voRecording.value != null) panelCtl.close()
}
