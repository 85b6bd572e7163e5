package video.pose.app.ui.album

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import androidx.media3.common.Player

import java.io.File

import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.StateFlow

import video.pose.app.album.AlbumReadKey
import video.pose.app.album.ClipKey
import video.pose.app.album.ClipPlaybackSource
import video.pose.app.album.Playable
import video.pose.app.album.RunTrim
import video.pose.app.album.WatchAuthority
import video.pose.app.album.WatchRoom
import video.pose.app.media.VoiceoverSession
import video.pose.app.media.playback.CallAudioMode
import video.pose.app.media.playback.PlayerSound

import kotlin.ranges.LongRange

// Callable reference to the screen's togglePlay, bound to the screen's state.
private class TogglePlayAction(
    private val drawStep: ComposerDrawStep,
    private val playingCamera: String,
    private val watchReleasedDelegate: MutableState<Boolean>,
    private val quietCheckDelegate: State<() -> Boolean>,
    private val watch: WatchRoom,
    private val wantPlayDelegate: MutableState<Boolean>,
    private val syncPage: SyncPageState,
    private val sourcesDelegate: MutableState<List<ClipPlaybackSource>>,
    private val playerDelegate: MutableState<Player?>,
    private val presentedCameraDelegate: MutableState<String>,
    private val speedDelegate: MutableFloatState,
    private val voObserver: VoiceoverRecordObserver,
    private val lastMarkDelegate: MutableState<String?>,
    private val pausedFollowerRevisionDelegate: MutableState<Pair<WatchAuthority?, Long>>,
    private val loopingDelegate: MutableState<Boolean>,
    private val playbackReadKey: AlbumReadKey,
    private val frameGate: ReviewFrameGate,
    private val loopADelegate: MutableState<ReviewFrame?>,
    private val callAudio: CallAudioMode,
    private val voRecordingDelegate: MutableState<VoiceoverSession.Recording?>,
    private val voPlayingDelegate: MutableState<VoicePlay?>,
    private val playerSound: PlayerSound,
    private val voLastCameraDelegate: MutableState<String>,
    private val voAngleAtDelegate: MutableState<Long?>,
    private val voDrawingDelegate: MutableState<Boolean>,
    private val liveStrokeDelegate: MutableState<List<Int>>,
    private val voDraftDelegate: MutableState<MarkDraft?>,
    private val toolDelegate: MutableState<ReviewTool>,
    private val trimFocusDelegate: MutableState<TrimFocus>,
    private val draftDelegate: MutableState<LongRange>,
    private val mediaDurationsDelegate: MutableState<List<Long>>,
    private val wholeViewDelegate: MutableState<Boolean>,
    private val followingNowDelegate: State<Boolean>,
    private val runTrimMapDelegate: State<Map<ClipKey, RunTrim>>,
    private val sessionIdDelegate: MutableState<String?>,
    private val runIdDelegate: MutableState<String>,
    private val seatDelegate: MutableState<PlayerSeat>,
    private val positionMsDelegate: MutableLongState,
    private val pendingPresentationSeekDelegate: MutableState<PendingPresentationSeek?>,
    private val currentReadDelegate: MutableState<PresentationRead?>,
    private val retainedReadDelegate: MutableState<PresentationRead?>,
    private val currentPlayableDelegate: MutableState<Playable?>,
    private val onlineHandover: OnlineHandover,
    private val sampleWake: Channel<Unit>,
    private val seekingDelegate: MutableState<Boolean>,
    private val rebuildDelegate: MutableIntState,
    private val lastSeekDelegate: MutableState<Pair<Int, Long>?>,
    private val frameDelegate: MutableState<ReviewFrame?>,
    private val modeSampledAtDelegate: MutableLongState,
    private val talkAudio: StateFlow<Boolean>,
    private val watchNowDelegate: State<WatchRoom?>,
    private val slowSoundDelegate: MutableState<Boolean>,
    private val frameSubscriptionDelegate: MutableState<AutoCloseable?>,
    private val stripRequestDelegate: MutableState<StripRequest?>,
    private val stripDelegate: MutableState<ImageBitmap?>,
    private val intervalStripDelegate: MutableState<Pair<LongRange, ImageBitmap>?>,
    private val currentFilesDelegate: MutableState<List<File>>,
    private val fenceJobDelegate: MutableState<Job?>,
) : () -> Unit {
    // Every field holding a delegate is the state holder itself, not a copy of its value, so
    // togglePlay can read and write the values current when the action runs. Plain values such as
    // playingCamera, watch and playbackReadKey stay as they were when this action was built, so
    // changing them needs a new action. There is no equals override, so two actions bound to the
    // same state still compare unequal.
    override fun invoke() {
        // Arguments are passed by position and must follow togglePlay's parameter order exactly.
        // Many of them share a type. Seven are MutableState<Boolean> (watchReleased, wantPlay,
        // looping, voDrawing, wholeView, seeking, slowSound), three are MutableState<String> and
        // two are MutableLongState. Swapping two of them, such as positionMsDelegate and
        // modeSampledAtDelegate, still compiles and silently crosses the state. A new parameter
        // needs the field, the constructor argument and this argument, all at the same position.
        togglePlay(
            drawStep,
            playingCamera,
            watchReleasedDelegate,
            quietCheckDelegate,
            watch,
            wantPlayDelegate,
            syncPage,
            sourcesDelegate,
            playerDelegate,
            presentedCameraDelegate,
            speedDelegate,
            voObserver,
            lastMarkDelegate,
            pausedFollowerRevisionDelegate,
            loopingDelegate,
            playbackReadKey,
            frameGate,
            loopADelegate,
            callAudio,
            voRecordingDelegate,
            voPlayingDelegate,
            playerSound,
            voLastCameraDelegate,
            voAngleAtDelegate,
            voDrawingDelegate,
            liveStrokeDelegate,
            voDraftDelegate,
            toolDelegate,
            trimFocusDelegate,
            draftDelegate,
            mediaDurationsDelegate,
            wholeViewDelegate,
            followingNowDelegate,
            runTrimMapDelegate,
            sessionIdDelegate,
            runIdDelegate,
            seatDelegate,
            positionMsDelegate,
            pendingPresentationSeekDelegate,
            currentReadDelegate,
            retainedReadDelegate,
            currentPlayableDelegate,
            onlineHandover,
            sampleWake,
            seekingDelegate,
            rebuildDelegate,
            lastSeekDelegate,
            frameDelegate,
            modeSampledAtDelegate,
            talkAudio,
            watchNowDelegate,
            slowSoundDelegate,
            frameSubscriptionDelegate,
            stripRequestDelegate,
            stripDelegate,
            intervalStripDelegate,
            currentFilesDelegate,
            fenceJobDelegate,
        )
    }
}
