package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import video.pose.app.album.RunVoiceover
import video.pose.app.album.RunVoiceovers

/** Remove a past voiceover, then dismiss the detail sheet. */
suspend fun removeVoiceoverThenClearSheet(
    voiceovers: RunVoiceovers,
    voiceover: RunVoiceover,
    voSheet: MutableState<RunVoiceover?>,
) {
    // A throw here skips clearing voSheet, so the detail sheet stays open.
    voiceovers.remove(voiceover.key)
    voSheet.value = null
}
