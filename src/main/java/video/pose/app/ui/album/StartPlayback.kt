/*
 * Queues an album entry's files in the player, prepares it, sets the volume from sound, call and
 * talk state, then plays.
 */
package video.pose.app.ui.album

import android.net.Uri
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import kotlinx.coroutines.flow.StateFlow
import video.pose.app.media.playback.CallAudioMode
import video.pose.app.media.playback.PlayerSound

/** Attach the media items and start playback unless the lease is released or admission is lost. */
internal fun startPlayback(
    player: Player?,
    lease: ArchiveDecoderLease?,
    files: List<ArchivePlayerFile>,
    admittedLive: State<() -> Boolean>,
    callAudio: CallAudioMode,
    modeSampledAt: MutableLongState,
    speed: MutableState<Float>,
    playerSound: PlayerSound,
    talkAudio: StateFlow<Boolean>,
) {
    val owned = player ?: return
    // A null lease passes this check; only a released lease stops the start.
    if (lease?.isReleased == true || !liveAdmission(admittedLive)) return
    // Replaces the playlist with one item per file, in list order.
    owned.setMediaItems(files.map { MediaItem.fromUri(Uri.fromFile(it.file)) })
    owned.prepare()
    sampleCallMode(callAudio, modeSampledAt)
    owned.volume = volumeNow(playerSound, callAudio, talkAudio, speed.value)
    // Set last, so playback begins only once items, preparation and volume are in place.
    owned.playWhenReady = true
}
