/*
 * Holds the inputs for cancelFrameTool so it can run later as a plain () -> Unit. Booleans, keys
 * and services such as mobile, startReadKey, watch and source are fixed at construction. The
 * MutableState handles stay live, so the call reads and writes their current values. trimMap,
 * rotationMap and clips arrive as read-only State, which gives only a getter through these
 * handles.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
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
import video.pose.app.ui.album.player.FrameSaveFence
import video.pose.app.ui.album.player.FrameToolScreen

/**
 * [cancelFrameTool] with its twenty-six parameters bound.
 */
internal class CancelFrameToolAction(
    private val frameFence: FrameSaveFence,
    private val frameToolScreen: MutableState<FrameToolScreen?>,
    private val frameDraft: MutableState<FrameDraft?>,
    private val openedFrameTool: MutableState<ClipFrame?>,
    private val mobile: Boolean,
    private val videoSize: MutableState<IntSize>,
    private val viewport: MutableState<PlaybackViewport>,
    private val voRecording: MutableState<VoiceoverSession.Recording?>,
    private val voPlaying: MutableState<VoicePlay?>,
    private val tool: MutableState<ReviewTool?>,
    private val watch: WatchRoom,
    private val startReadKey: AlbumReadKey?,
    private val sessionId: MutableState<String?>,
    private val runId: MutableState<String?>,
    private val cameraId: MutableState<String>,
    private val clips: State<List<Clip>>,
    private val voFrameFrozen: MutableState<Boolean>,
    private val voFrame: MutableState<ClipFrame?>,
    private val presentedCamera: MutableState<String?>,
    private val sources: MutableState<List<ClipPlaybackSource>>,
    private val currentPlayable: MutableState<Playable?>,
    private val trimMap: State<Map<TrimKey, ClipTrim>>,
    private val rotationMap: State<Map<String, CameraRotation>>,
    private val player: MutableState<Player?>,
    private val videoAspect: MutableState<Float>,
    private val source: AlbumClips,
) : () -> Unit {
    /**
     * The block body discards any value cancelFrameTool returns, so invoke always yields Unit
     * whatever that function's return type is.
     */
    override fun invoke() {
        // Arguments follow the constructor order by position. sessionId, runId and presentedCamera
        // are all MutableState<String?>, and openedFrameTool and voFrame are both
        // MutableState<ClipFrame?>, so swapping either group still compiles but binds the wrong
        // state.
        cancelFrameTool(
            frameFence,
            frameToolScreen,
            frameDraft,
            openedFrameTool,
            mobile,
            videoSize,
            viewport,
            voRecording,
            voPlaying,
            tool,
            watch,
            startReadKey,
            sessionId,
            runId,
            cameraId,
            clips,
            voFrameFrozen,
            voFrame,
            presentedCamera,
            sources,
            currentPlayable,
            trimMap,
            rotationMap,
            player,
            videoAspect,
            source,
        )
    }
}
