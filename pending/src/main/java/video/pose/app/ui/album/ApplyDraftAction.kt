/*
 * Packages one call to applyDraft as an object that can be handed wherever a () -> Unit is
 * expected, so a caller runs it without holding any of its sixty-one inputs. The constructor takes
 * every input once, and invoke passes them on unchanged. Plain values such as pendingSave, key,
 * mobile, appliedBand, window and playingCamera are fixed when the object is built, so a later
 * change is only seen by building a new instance. The MutableState, MutableLongState,
 * MutableIntState and MutableFloatState handles are read and written through at call time, so
 * applyDraft sees their values as they stand when invoke runs.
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
import kotlin.Pair
import kotlin.ranges.LongRange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import video.pose.app.album.AlbumClips
import video.pose.app.album.AlbumReadKey
import video.pose.app.album.Clip
import video.pose.app.album.ClipKey
import video.pose.app.album.ClipPlaybackSource
import video.pose.app.album.Playable
import video.pose.app.album.TrimKey
import video.pose.app.album.TrimRange
import video.pose.app.album.WatchRoom
import video.pose.app.media.VoiceoverSession
import video.pose.app.ui.album.player.ClipTrimsFrameStore

/**
 * [applyDraft] with its parameters bound: the open clip and every state/service handle it
 * touches.
 */
internal class ApplyDraftAction(
    private val pendingSave: TrimSave?,
    private val key: ClipKey,
    private val trimKey: TrimKey?,
    private val frameStore: ClipTrimsFrameStore,
    private val mobile: Boolean,
    private val appliedBand: LongRange,
    private val wholeView: MutableState<Boolean>,
    private val tool: MutableState<ReviewTool?>,
    private val draft: MutableState<LongRange?>,
    private val frameDraft: MutableState<FrameDraft?>,
    private val chosen: MutableState<TrimRange?>,
    private val looping: MutableState<Boolean>,
    private val mediaDurations: MutableState<List<Long>>,
    private val sources: MutableState<List<ClipPlaybackSource>>,
    private val player: MutableState<Player?>,
    private val playingCamera: String?,
    private val playbackReadKey: AlbumReadKey?,
    private val frameGate: ReviewFrameGate?,
    private val drawStep: ComposerDrawStep,
    private val positionMs: MutableLongState,
    private val window: LongRange,
    private val loop: PlaybackLoop?,
    private val scope: CoroutineScope,
    private val seat: MutableState<PlayerSeat?>,
    private val sessionId: MutableState<String?>,
    private val runId: MutableState<String?>,
    private val presentedCamera: MutableState<String?>,
    private val pendingPresentationSeek: MutableState<PendingPresentationSeek?>,
    private val wantPlay: MutableState<Boolean>,
    private val voObserver: VoiceoverRecordObserver,
    private val voRecording: MutableState<VoiceoverSession.Recording?>,
    private val voLastCamera: MutableState<String?>,
    private val voAngleAt: MutableState<Long?>,
    private val speed: MutableFloatState,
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
    private val watch: WatchRoom,
    private val syncPage: SyncPageState,
    private val lastMark: MutableState<String?>,
    private val startReadKey: AlbumReadKey?,
    private val reviewBusy: MutableState<Boolean>,
    private val trimNotice: MutableState<String?>,
    private val frameSubscription: MutableState<AutoCloseable?>,
    private val stripRequest: MutableState<StripRequest?>,
    private val strip: MutableState<ImageBitmap?>,
    private val intervalStrip: MutableState<Pair<LongRange, ImageBitmap>?>,
    private val currentFiles: MutableState<List<File>>,
    private val fenceJob: MutableState<Job?>,
    private val cameraId: MutableState<String>,
    private val clips: State<List<Clip>>,
    private val source: AlbumClips,
) : () -> Unit {
    // Every argument is passed by position in declaration order, so the two lists must stay
    // aligned when a parameter is added or moved. Several neighbours share a type and would swap
    // without a compile error: sessionId, runId, presentedCamera, voLastCamera, lastMark and
    // trimNotice are all MutableState<String?>; currentRead and retainedRead are both
    // MutableState<PresentationRead?>; playbackReadKey and startReadKey are both AlbumReadKey?.
    // The expression body returns whatever applyDraft returns, and the () -> Unit supertype means
    // that must be Unit.
    override fun invoke() =
        applyDraft(
            pendingSave,
            key,
            trimKey,
            frameStore,
            mobile,
            appliedBand,
            wholeView,
            tool,
            draft,
            frameDraft,
            chosen,
            looping,
            mediaDurations,
            sources,
            player,
            playingCamera,
            playbackReadKey,
            frameGate,
            drawStep,
            positionMs,
            window,
            loop,
            scope,
            seat,
            sessionId,
            runId,
            presentedCamera,
            pendingPresentationSeek,
            wantPlay,
            voObserver,
            voRecording,
            voLastCamera,
            voAngleAt,
            speed,
            voDrawing,
            liveStroke,
            voDraft,
            currentRead,
            retainedRead,
            currentPlayable,
            onlineHandover,
            sampleWake,
            seeking,
            rebuild,
            lastSeek,
            frame,
            watch,
            syncPage,
            lastMark,
            startReadKey,
            reviewBusy,
            trimNotice,
            frameSubscription,
            stripRequest,
            strip,
            intervalStrip,
            currentFiles,
            fenceJob,
            cameraId,
            clips,
            source,
        )
}
