package video.pose.app.ui.album

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import video.pose.app.media.playback.CallAudioMode

/**
 * Mirrors the player's position, duration, playing flag and speed into UI state.
 * While playing it polls every 250 ms; while paused it waits on the player's own
 * listener ([sampleWake]) until the next player event.
 * @param player nothing is tracked when null.
 * @param timed false pins position and duration to zero.
 */
internal suspend fun archivePlayerTracking(
    player: Player?,
    lease: ArchiveDecoderLease?,
    timed: Boolean,
    files: List<ArchivePlayerFile>,
    callAudio: CallAudioMode,
    sampleWake: Channel<Unit>,
    positionMs: MutableLongState,
    durationMs: MutableLongState,
    playing: MutableState<Boolean>,
    speed: MutableState<Float>,
    modeSampledAt: MutableLongState,
) {
    val held = player ?: return
    // A released lease has no progress to publish.
    if (lease?.isReleased == true) return
    // trySend does not suspend, so the player callback never blocks; a failed send is ignored.
    val wake = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            sampleWake.trySend(Unit)
        }
    }
    // Registered before the first sample so that player events during the loop can wake the paused
    // wait.
    held.addListener(wake)
    try {
        // With a null lease this only ends when the coroutine is cancelled, including while
        // suspended in delay or receive.
        while (lease?.isReleased != true) {
            if (timed) {
                positionMs.longValue =
                    ArchiveClock.positionMs(files, held.currentMediaItemIndex, held.currentPosition)
                durationMs.longValue = ArchiveClock.totalMs(files)
            } else {
                positionMs.longValue = 0L
                durationMs.longValue = 0L
            }
            playing.value = held.isPlaying
            speed.value = held.playbackParameters.speed
            if (held.isPlaying) {
                // Sample the call-audio mode at most once a second while not listening.
                if (!callAudio.listening && SystemClock.uptimeMillis() - modeSampledAt.longValue >= 1_000L) {
                    sampleCallMode(callAudio, modeSampledAt)
                }
                // Polling runs only while playing; a paused player costs no wakeups until its next
                // event.
                delay(250)
            } else {
                // Paused: wait for the next player event.
                sampleWake.receive()
            }
        }
    } finally {
        // The player may already be released; a failed removal is ignored.
        runCatching { held.removeListener(wake) }
    }
}
