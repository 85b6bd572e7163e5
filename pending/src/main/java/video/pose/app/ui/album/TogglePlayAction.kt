/*
 * Packages the toggle-play behavior as a reusable no-argument callback. The constructor takes
 * every state holder, channel and collaborator that the togglePlay function needs, and invoke
 * hands them all over in one call. Because the class implements () -> Unit, an instance can be
 * passed anywhere a plain lambda is expected. Nothing happens at construction; all reading and
 * writing of state waits until invoke runs.
 */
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

/**
 * Most fields are state holders such as MutableState, MutableLongState, StateFlow and Channel,
 * kept by reference, so togglePlay sees their values as of each call, not as of construction. A
 * few are plain values fixed when the instance is built. playingCamera is a String beside the
 * changeable presentedCamera, and watch is a WatchRoom? beside the readable watchNow, so an older
 * instance still carries its original camera and room. As a regular class rather than a data
 * class, two instances built from the same arguments are not equal.
 */
internal class TogglePlayAction(
    private val drawStep: ComposerDrawStep,
    private val playingCamera: String,
    private val watchReleased: MutableState<Boolean>,
    private val quietCheck: State<() -> Boolean>,
    private val watch: WatchRoom?,
    private val wantPlay: MutableState<Boolean>,
    private val syncPage: SyncPageState,
    private val sources: MutableState<List<ClipPlaybackSource>>,
    private val player: MutableState<Player>,
    private val presentedCamera: MutableState<String>,
    private val speed: MutableFloatState,
    private val voObserver: VoiceoverRecordObserver,
    private val lastMark: MutableState<String>,
    private val pausedFollowerRevision: MutableState<Pair<WatchAuthority, Long>?>,
    private val looping: MutableState<Boolean>,
    private val playbackReadKey: AlbumReadKey,
    private val frameGate: ReviewFrameGate,
    private val loopA: MutableState<ReviewFrame?>,
    private val callAudio: CallAudioMode,
    private val voRecording: MutableState<VoiceoverSession.Recording?>,
    private val voPlaying: MutableState<VoicePlay?>,
    private val playerSound: PlayerSound,
    private val voLastCamera: MutableState<String?>,
    private val voAngleAt: MutableState<Long>,
    private val voDrawing: MutableState<Boolean>,
    private val liveStroke: MutableState<List<Int>>,
    private val voDraft: MutableState<MarkDraft?>,
    private val tool: MutableState<ReviewTool>,
    private val trimFocus: MutableState<TrimFocus?>,
    private val draft: MutableState<LongRange?>,
    private val mediaDurations: MutableState<List<Long?>>,
    private val wholeView: MutableState<Boolean>,
    private val followingNow: State<Boolean>,
    private val runTrimMap: State<Map<ClipKey, RunTrim?>>,
    private val sessionId: MutableState<String>,
    private val runId: MutableState<String?>,
    private val seat: MutableState<PlayerSeat>,
    private val positionMs: MutableLongState,
    private val pendingPresentationSeek: MutableState<PendingPresentationSeek?>,
    private val currentRead: MutableState<PresentationRead?>,
    private val retainedRead: MutableState<PresentationRead?>,
    private val currentPlayable: MutableState<Playable?>,
    private val onlineHandover: OnlineHandover,
    private val sampleWake: Channel<Unit>,
    private val seeking: MutableState<Boolean>,
    private val rebuild: MutableIntState,
    private val lastSeek: MutableState<Pair<Int, Long>?>,
    private val frame: MutableState<ReviewFrame>,
    private val modeSampledAt: MutableLongState,
    private val talkAudio: StateFlow<Boolean>,
    private val watchNow: State<WatchRoom?>,
    private val slowSound: MutableState<Boolean>,
    private val frameSubscription: MutableState<AutoCloseable>,
    private val stripRequest: MutableState<StripRequest?>,
    private val strip: MutableState<ImageBitmap?>,
    private val intervalStrip: MutableState<Pair<LongRange, ImageBitmap>?>,
    private val currentFiles: MutableState<List<File>>,
    private val fenceJob: MutableState<Job?>,
) : () -> Unit {
    // Each call forwards the same held references again, so repeated calls act on whatever the
    // states hold at that moment. The method itself keeps nothing between calls.
    override fun invoke() {
        // The arguments are positional and must stay in togglePlay's parameter order. Many
        // neighbors share a type: wantPlay, looping, seeking and slowSound are all
        // MutableState<Boolean>, and currentRead and retainedRead are both
        // MutableState<PresentationRead?>. Swapping two of them would still compile while wiring
        // in the wrong state.
        togglePlay(
            drawStep, playingCamera, watchReleased, quietCheck, watch, wantPlay, syncPage, sources,
            player, presentedCamera, speed, voObserver, lastMark, pausedFollowerRevision, looping,
            playbackReadKey, frameGate, loopA, callAudio, voRecording, voPlaying, playerSound,
            voLastCamera, voAngleAt, voDrawing, liveStroke, voDraft, tool, trimFocus, draft,
            mediaDurations, wholeView, followingNow, runTrimMap, sessionId, runId, seat, positionMs,
            pendingPresentationSeek, currentRead, retainedRead, currentPlayable, onlineHandover,
            sampleWake, seeking, rebuild, lastSeek, frame, modeSampledAt, talkAudio, watchNow,
            slowSound, frameSubscription, stripRequest, strip, intervalStrip, currentFiles, fenceJob,
        )
    }
}
