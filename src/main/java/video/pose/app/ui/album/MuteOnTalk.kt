package video.pose.app.ui.album

import kotlinx.coroutines.flow.StateFlow

import video.pose.app.media.playback.CallAudioMode
import video.pose.app.media.playback.PlayerSound
import video.pose.app.ui.album.compare.CompareGroupController

/**
 * Runs the screen's mute check once for the current player sound, call audio and talk audio.
 */
internal suspend fun muteOnTalk(
    playerSound: PlayerSound,
    controller: CompareGroupController?,
    callAudio: CallAudioMode,
    talkAudio: StateFlow<Boolean>,
) {
    // Runs once per call; talkAudio is handed on, not collected here.
    muteNow(playerSound, controller ?: return, callAudio, talkAudio)
}
