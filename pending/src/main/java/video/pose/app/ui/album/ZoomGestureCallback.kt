/*
 * Binds the inputs of finishZoomGesture into a callback that receives only the ZoomGesture, so a
 * gesture detector can report each finished gesture without knowing the rest of the review
 * screen's state. The gesture is appended as the last argument, after every captured value in
 * constructor order. State holders, the pendingZoom and zoomEpoch arrays, frameUndo and frameStore
 * are held by reference. Writes made inside one call are therefore visible to the next call and to
 * any other code sharing those objects.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.IntSize
import androidx.media3.common.Player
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
import video.pose.app.ui.album.player.FrameToolScreen
import video.pose.app.ui.album.player.FrameUndo
import video.pose.app.ui.album.player.PendingZoom
import video.pose.app.ui.album.player.ZoomGesture

private class ZoomGestureCallback(
    private val sharedZoomOn: Boolean,
    private val viewport: androidx.compose.runtime.MutableState<PlaybackViewport>,
    private val voRecording: androidx.compose.runtime.MutableState<VoiceoverSession.Recording?>,
    private val takeViewportRecorder: TakeViewportRecorder,
    private val mobile: Boolean,
    private val videoSize: androidx.compose.runtime.MutableState<IntSize>,
    private val pendingZoom: Array<PendingZoom?>,
    private val zoomEpoch: IntArray,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val startReadKey: AlbumReadKey,
    private val sessionId: androidx.compose.runtime.MutableState<String?>,
    private val runId: androidx.compose.runtime.MutableState<String?>,
    private val currentPlayable: androidx.compose.runtime.MutableState<Playable?>,
    private val rotationMap: State<Map<String, CameraRotation>>,
    private val frameUndo: FrameUndo,
    private val frameStore: ClipTrimsFrameStore,
    private val frameUndoVersion: MutableIntState,
    private val reviewNotice: androidx.compose.runtime.MutableState<String>,
    private val voPlaying: androidx.compose.runtime.MutableState<VoicePlay?>,
    private val tool: androidx.compose.runtime.MutableState<ReviewTool>,
    private val cameraId: androidx.compose.runtime.MutableState<String>,
    private val clips: State<List<Clip>>,
    private val watch: WatchRoom?,
    private val voFrameFrozen: androidx.compose.runtime.MutableState<Boolean>,
    private val voFrame: androidx.compose.runtime.MutableState<ClipFrame>,
    private val presentedCamera: androidx.compose.runtime.MutableState<String?>,
    private val sources: androidx.compose.runtime.MutableState<List<ClipPlaybackSource>>,
    private val frameDraft: androidx.compose.runtime.MutableState<FrameDraft?>,
    private val frameToolScreen: androidx.compose.runtime.MutableState<FrameToolScreen>,
    private val trimMap: State<Map<TrimKey, ClipTrim>>,
    private val player: androidx.compose.runtime.MutableState<Player?>,
    private val videoAspect: androidx.compose.runtime.MutableState<Float?>,
    private val source: AlbumClips,
) : (ZoomGesture) -> Unit {
    override fun invoke(gesture: ZoomGesture) = finishZoomGesture(sharedZoomOn, viewport, voRecording, takeViewportRecorder,
            mobile, videoSize, pendingZoom, zoomEpoch, scope, startReadKey, sessionId, runId,
            currentPlayable, rotationMap, frameUndo, frameStore, frameUndoVersion, reviewNotice,
            voPlaying, tool, cameraId, clips, watch, voFrameFrozen, voFrame, presentedCamera,
            sources, frameDraft, frameToolScreen, trimMap, player, videoAspect, source, gesture)
}
