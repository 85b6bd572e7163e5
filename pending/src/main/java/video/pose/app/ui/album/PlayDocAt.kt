/*
 * Packs a long list of playback, voiceover, frame and strip state into one object that can be
 * stored and passed as a (Long) -> Unit callback. Each call forwards every captured reference plus
 * the target position to playDocAt. The callback therefore acts on the current contents of the
 * state holders, channels and controllers, not on values copied at creation. Plain values such as
 * captionStreamId, playingCamera and playbackReadKey are fixed at construction, so they stay the
 * same for the life of the instance.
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

import kotlin.ranges.LongRange

import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.StateFlow

import video.pose.app.album.AlbumReadKey
import video.pose.app.album.ClipPlaybackSource
import video.pose.app.album.Playable
import video.pose.app.album.WatchRoom
import video.pose.app.media.VoiceoverSession
import video.pose.app.media.playback.CallAudioMode
import video.pose.app.media.playback.PlayerSound

/** 将 playDocAt 绑定为 (Long) -> Unit，参数为目标位置 */
private class PlayDocAt(
    private val drawStep: ComposerDrawStep,
    private val captionStreamId: String,
    private val player: MutableState<Player?>,
    private val sources: MutableState<List<ClipPlaybackSource>>,
    private val reviewNotice: MutableState<String?>,
    private val wantPlay: MutableState<Boolean>,
    private val lastMark: MutableState<String?>,
    private val callAudio: CallAudioMode,
    private val voRecording: MutableState<VoiceoverSession.Recording?>,
    private val voPlaying: MutableState<VoicePlay?>,
    private val playerSound: PlayerSound,
    private val playingCamera: String,
    private val playbackReadKey: AlbumReadKey,
    private val frameGate: ReviewFrameGate,
    private val modeSampledAt: MutableLongState,
    private val talkAudio: StateFlow<Boolean>,
    private val watchNow: State<WatchRoom>,
    private val speed: MutableFloatState,
    private val slowSound: MutableState<Boolean>,
    private val seat: MutableState<PlayerSeat?>,
    private val mediaDurations: MutableState<List<Long>>,
    private val positionMs: MutableLongState,
    private val sessionId: MutableState<String?>,
    private val runId: MutableState<String?>,
    private val presentedCamera: MutableState<String?>,
    private val pendingPresentationSeek: MutableState<PendingPresentationSeek?>,
    private val voObserver: VoiceoverRecordObserver,
    private val voLastCamera: MutableState<String?>,
    private val voAngleAt: MutableState<Long>,
    private val voDrawing: MutableState<Boolean>,
    private val liveStroke: MutableState<List<Int>?>,
    private val voDraft: MutableState<MarkDraft?>,
    private val currentRead: MutableState<PresentationRead?>,
    private val retainedRead: MutableState<PresentationRead?>,
    private val currentPlayable: MutableState<Playable?>,
    private val onlineHandover: OnlineHandover,
    private val sampleWake: Channel<Unit>,
    private val seeking: MutableState<Boolean>,
    private val rebuild: MutableIntState,
    private val lastSeek: MutableState<Pair<Int, Long>?>,
    private val frame: MutableState<ReviewFrame?>,
    private val frameSubscription: MutableState<AutoCloseable?>,
    private val stripRequest: MutableState<StripRequest?>,
    private val strip: MutableState<ImageBitmap?>,
    private val intervalStrip: MutableState<Pair<LongRange, ImageBitmap>?>,
    private val currentFiles: MutableState<List<File>>,
    private val fenceJob: MutableState<Job?>,
) : (Long) -> Unit {
    // The target is passed through unchanged as the last argument. Nothing here checks or clamps
    // its range, so any bounds handling happens inside playDocAt.
    override fun invoke(target: Long) {
        // Arguments are positional and must match playDocAt's parameter order exactly. Several
        // share a type, for example reviewNotice, lastMark, sessionId, runId, presentedCamera and
        // voLastCamera are all MutableState<String?>. Swapping two of them would still compile but
        // would feed the wrong state.
        playDocAt(
            drawStep, captionStreamId, player, sources, reviewNotice, wantPlay,
            lastMark, callAudio, voRecording, voPlaying, playerSound, playingCamera,
            playbackReadKey, frameGate, modeSampledAt, talkAudio, watchNow, speed,
            slowSound, seat, mediaDurations, positionMs, sessionId, runId,
            presentedCamera, pendingPresentationSeek, voObserver, voLastCamera, voAngleAt,
            voDrawing, liveStroke, voDraft, currentRead, retainedRead, currentPlayable,
            onlineHandover, sampleWake, seeking, rebuild, lastSeek, frame,
            frameSubscription, stripRequest, strip, intervalStrip, currentFiles, fenceJob, target
        )
    }
}
