/*
 * Exposes playVoiceover as a (RunVoiceover) -> Unit callback, so a list of a run's voiceovers can
 * start one by passing only the chosen item. The constructor collects the screen's playback,
 * audio, drawing and sync dependencies. invoke forwards the lifetime, scope, several state
 * holders, voiceovers, context and deviceName, then appends the voiceover it was given as the last
 * argument.
 */
package video.pose.app.ui.album

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Player
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import video.pose.app.album.ClipFrame
import video.pose.app.album.RunVoiceover
import video.pose.app.album.RunVoiceovers
import video.pose.app.album.VoiceoverKey
import video.pose.app.album.WatchRoom
import video.pose.app.media.VoiceoverLifetime
import video.pose.app.media.playback.CallAudioMode
import video.pose.app.media.playback.PlayerSound

/** Starts playback of a run's voiceover. */
internal class VoiceoverPlayHandler(
    private val drawStep: ComposerDrawStep,
    private val lifetime: VoiceoverLifetime,
    private val scope: CoroutineScope,
    private val watch: WatchRoom,
    private val syncPage: SyncPageState,
    private val voGen: MutableState<Long?>,
    private val reviewNotice: MutableState<String?>,
    private val voFetching: MutableState<VoiceoverKey?>,
    private val maximized: MutableState<Boolean>,
    private val voDone: MutableState<VoiceoverKey?>,
    private val voiceovers: RunVoiceovers,
    private val context: Context,
    private val presentationResource: VoiceoverLifetime.Resource,
    private val deviceName: (String) -> String,
    private val onVoiceover: (VoiceoverKey) -> Unit,
    private val voPendingPermission: MutableState<Long?>,
    private val looping: MutableState<Boolean>,
    private val tool: MutableState<ReviewTool>,
    private val lastMark: MutableState<String>,
    private val player: MutableState<Player?>,
    private val playerSound: PlayerSound,
    private val voFrame: MutableState<ClipFrame?>,
    private val voFrameFrozen: MutableState<Boolean>,
    private val voPlaying: MutableState<VoicePlay?>,
    private val wantPlay: MutableState<Boolean>,
    private val callAudio: CallAudioMode,
    private val talkAudio: StateFlow<Boolean>,
    private val watchNow: State<WatchRoom?>,
    private val speed: MutableFloatState,
    private val slowSound: MutableState<Boolean>,
) : (RunVoiceover) -> Unit {
    /**
     * Each call handles one RunVoiceover, and this class stores nothing between calls. Any state
     * carried from one call to the next lives in the holders it passes, such as voGen, voFetching
     * and voPlaying.
     */
    override fun invoke(vo: RunVoiceover) {
        // Holders are passed rather than their values, so playVoiceover sees what they hold at call time.
        playVoiceover(lifetime, scope, voGen, reviewNotice, voFetching, voiceovers, context, deviceName, voPlaying, vo)
    }
}
