/*
 * Runs as a suspending loop for as long as its coroutine lives, resampling call mode and muting
 * playback each second while call audio is not listening.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.State
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import video.pose.app.media.playback.CallAudioMode
import video.pose.app.media.playback.PlayerSound
import video.pose.app.ui.album.compare.CompareGroupController
import video.pose.app.ui.album.compare.CompareView

/** 播放中每秒检查一次通话模式：未在收听时重新采样并静音播放。 */
suspend fun muteLoop(
    callAudio: CallAudioMode,
    view: State<CompareView>,
    playerSound: PlayerSound,
    controller: CompareGroupController,
    talkAudio: StateFlow<Boolean>,
) {
    // Playing is read only once, at entry, so a paused view ends the loop immediately.
    if (!view.value.playing) return
    while (true) {
        if (!callAudio.listening) {
            sampleCallMode(callAudio)
            muteNow(playerSound, controller, callAudio, talkAudio)
        }
        delay(1000L)
    }
}
