/*
 * Wraps the end of a voiceover take as a function value for a caller that expects a no-argument
 * callback. The constructor receives recording, drawing, playback, audio-mode and presentation
 * holders, along with a handler, a scope and the take finalizers. Each invoke passes these to
 * finishVoiceover: the recording state and threaded-recording flag, the processing and done keys,
 * the abandoned-take finalizers, the coroutine scope, the disposed flag, the run's voiceovers, the
 * composer controller and the notice holder.
 */
package video.pose.app.ui.album

import android.os.Handler

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

import video.pose.app.album.RunVoiceovers
import video.pose.app.album.VoiceoverKey
import video.pose.app.album.WatchRoom
import video.pose.app.media.VoiceoverLifetime
import video.pose.app.media.VoiceoverSession
import video.pose.app.media.playback.CallAudioMode
import video.pose.app.media.playback.PlayerSound
import video.pose.app.ui.album.player.comments.ComposerController

/**
 * The holders are shared with the rest of the screen, so finishVoiceover works on the same
 * recording, processing and notice state that other actions use. It sees their values at the time
 * of the call, not at construction.
 */
internal class FinishVoiceoverAction(
    private val lifetime: VoiceoverLifetime,
    private val presentationResource: VoiceoverLifetime.Resource,
    private val voRecording: MutableState<VoiceoverSession.Recording?>,
    private val threadedRecording: MutableState<Boolean>,
    private val voGen: MutableState<Long>,
    private val voDrawing: MutableState<Boolean>,
    private val voDraft: MutableState<MarkDraft?>,
    private val player: MutableState<Player?>,
    private val playerSound: PlayerSound,
    private val voProcessing: MutableState<VoiceoverKey?>,
    private val mainHandler: Handler,
    private val abandonedTakeFinalizers: AbandonedTakeFinalizers,
    private val scope: CoroutineScope,
    private val disposed: MutableState<Boolean>,
    private val voiceovers: RunVoiceovers,
    private val composerController: MutableState<ComposerController?>,
    private val voDone: MutableState<VoiceoverKey?>,
    private val reviewNotice: MutableState<String?>,
    private val callAudio: CallAudioMode,
    private val talkAudio: StateFlow<Boolean>?,
    private val watchNow: State<WatchRoom?>,
    private val speed: MutableFloatState,
    private val slowSound: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Arguments go in by position. threadedRecording and disposed are both MutableState<Boolean>,
        // and voProcessing and voDone are both MutableState<VoiceoverKey?>. Misordering them compiles
        // without error, so keep this list in finishVoiceover's parameter order.
        finishVoiceover(voRecording, threadedRecording, voProcessing, abandonedTakeFinalizers, scope, disposed, voiceovers,
            composerController, voDone, reviewNotice)
    }
}
