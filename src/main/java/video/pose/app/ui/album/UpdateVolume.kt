package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import kotlinx.coroutines.flow.StateFlow
import video.pose.app.media.playback.CallAudioMode
import video.pose.app.media.playback.PlayerSound

/** Recompute the volume from everything that can change it. */
internal fun updateVolume(
    player: Player?,
    lease: ArchiveDecoderLease?,
    speed: MutableState<Float>,
    playerSound: PlayerSound,
    callAudio: CallAudioMode,
    talkAudio: StateFlow<Boolean>,
) {
    // A null player means there is nothing to adjust; a null lease still allows the update.
    val owned = player ?: return
    // A released lease must not have its player's volume changed.
    if (lease?.isReleased == true) return
    // This is the same computation used at start, so both paths agree on the level.
    owned.volume = volumeNow(playerSound, callAudio, talkAudio, speed.value)
}
