/*
 * Wraps the screen's exitVoiceover step as a no-argument function object, so it can be handed to
 * any caller that expects a () -> Unit. It keeps references to the screen's voiceover lifetime,
 * callback and Compose state holders, so each call acts on whatever state the screen holds at that
 * moment.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Player

import kotlinx.coroutines.flow.StateFlow

import video.pose.app.album.ClipFrame
import video.pose.app.album.MarkDrawing
import video.pose.app.album.VoiceoverKey
import video.pose.app.album.WatchRoom
import video.pose.app.media.VoiceoverLifetime
import video.pose.app.media.playback.CallAudioMode
import video.pose.app.media.playback.PlayerSound

// Callable reference to the screen's exitVoiceover, bound to the screen's state.
private class ExitVoiceoverAction(
    private val lifetime: VoiceoverLifetime,
    private val onVoiceover: ((VoiceoverKey?) -> Unit),
    private val voPlayingDelegate: MutableState<VoicePlay?>,
    private val voDrawnDelegate: MutableState<MarkDrawing?>,
    private val voMissingAngleDelegate: MutableState<String?>,
    private val voFrameDelegate: MutableState<ClipFrame?>,
    private val voFrameFrozenDelegate: MutableState<Boolean>,
    private val presentationResource: VoiceoverLifetime.Resource,
    private val voGenDelegate: MutableState<Long>,
    private val playerDelegate: MutableState<Player?>,
    private val playerSound: PlayerSound,
    private val wantPlayDelegate: MutableState<Boolean>,
    private val callAudio: CallAudioMode,
    private val talkAudio: StateFlow<Boolean>,
    private val watchNowDelegate: State<WatchRoom?>,
    private val speedDelegate: MutableFloatState,
    private val slowSoundDelegate: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Takes no arguments, so every trigger runs exitVoiceover the same way, and repeated calls run
     * it again each time.
     */
    override fun invoke() {
        // Passes the state holder itself rather than its current value, so exitVoiceover can read
        // or change which voiceover is playing.
        exitVoiceover(lifetime, onVoiceover, voPlayingDelegate)
    }
}
