/*
 * Bundles the screen state needed to finish the frame tool into one object that is itself a
 * no-argument callback, so it can be passed anywhere a () -> Unit is expected. The constructor
 * captures everything up front, and invoke passes each captured value to finishFrameTool under the
 * parameter of the same name. Most captured values are Compose state holders rather than plain
 * values, so finishFrameTool sees and changes whatever they hold at the moment the callback fires,
 * not what they held at construction. The plain values, such as trimKey, mobile, startReadKey and
 * scope, stay fixed for the life of the instance.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.IntSize
import androidx.media3.common.Player
import kotlinx.coroutines.CoroutineScope
import video.pose.app.album.AlbumClips
import video.pose.app.album.AlbumReadKey
import video.pose.app.album.CameraRotation
import video.pose.app.album.Clip
import video.pose.app.album.ClipFrame
import video.pose.app.album.ClipPlaybackSource
import video.pose.app.album.ClipTrim
import video.pose.app.album.Playable
import video.pose.app.album.TrimKey
import video.pose.app.album.WatchRoom
import video.pose.app.media.VoiceoverSession
import video.pose.app.ui.album.player.ClipTrimsFrameStore
import video.pose.app.ui.album.player.FrameSaveFence
import video.pose.app.ui.album.player.FrameToolScreen
import video.pose.app.ui.album.player.FrameUndo

/** Callback that runs finishFrameTool with the captured screen state. */
internal class FinishFrameToolAction(
    private val frameFence: FrameSaveFence,
    private val trimKey: TrimKey,
    private val scope: CoroutineScope,
    private val frameDraft: MutableState<FrameDraft?>,
    private val frameToolScreen: MutableState<FrameToolScreen>,
    private val openedFrameTool: MutableState<ClipFrame?>,
    private val frameUndo: FrameUndo,
    private val frameStore: ClipTrimsFrameStore,
    private val reviewNotice: MutableState<String?>,
    private val frameUndoVersion: MutableIntState,
    private val mobile: Boolean,
    private val videoSize: MutableState<IntSize>,
    private val viewport: MutableState<PlaybackViewport?>,
    private val voRecording: MutableState<VoiceoverSession.Recording?>,
    private val voPlaying: MutableState<VoicePlay?>,
    private val tool: MutableState<ReviewTool>,
    private val watch: WatchRoom,
    private val startReadKey: AlbumReadKey,
    private val sessionId: MutableState<String?>,
    private val runId: MutableState<String?>,
    private val cameraId: MutableState<String?>,
    private val clips: State<List<Clip>>,
    private val voFrameFrozen: MutableState<Boolean>,
    private val voFrame: MutableState<ClipFrame?>,
    private val presentedCamera: MutableState<String?>,
    private val sources: MutableState<List<ClipPlaybackSource>>,
    private val currentPlayable: MutableState<Playable?>,
    private val trimMap: State<Map<TrimKey, ClipTrim>>,
    private val rotationMap: State<Map<String, CameraRotation>>,
    private val player: MutableState<Player>,
    private val videoAspect: MutableState<Float>,
    private val source: AlbumClips,
) : () -> Unit {
    // Arguments are passed by name, which matters because several holders share a type (sessionId,
    // runId, cameraId, presentedCamera and reviewNotice are all MutableState<String?>). A
    // positional swap among them would still compile but would mix up the values. A new
    // finishFrameTool parameter needs a matching constructor property here. Each call reruns
    // finishFrameTool with the same holders.
    override fun invoke() = finishFrameTool(
        frameFence = frameFence,
        trimKey = trimKey,
        scope = scope,
        frameDraft = frameDraft,
        frameToolScreen = frameToolScreen,
        openedFrameTool = openedFrameTool,
        frameUndo = frameUndo,
        frameStore = frameStore,
        reviewNotice = reviewNotice,
        frameUndoVersion = frameUndoVersion,
        mobile = mobile,
        videoSize = videoSize,
        viewport = viewport,
        voRecording = voRecording,
        voPlaying = voPlaying,
        tool = tool,
        watch = watch,
        startReadKey = startReadKey,
        sessionId = sessionId,
        runId = runId,
        cameraId = cameraId,
        clips = clips,
        voFrameFrozen = voFrameFrozen,
        voFrame = voFrame,
        presentedCamera = presentedCamera,
        sources = sources,
        currentPlayable = currentPlayable,
        trimMap = trimMap,
        rotationMap = rotationMap,
        player = player,
        videoAspect = videoAspect,
        source = source,
    )
}
