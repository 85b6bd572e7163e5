/*
 * Wraps a call to legacyZoomReset in an object that implements () -> Unit, so a caller can hand
 * one named value around as a no-argument callback. The constructor captures twenty-six inputs.
 * Most are Compose State or MutableState holders, next to plain values such as mobile,
 * startReadKey, takeViewportRecorder and the nullable watch room. Because the holders themselves
 * are stored, every call passes the same holder objects to legacyZoomReset, which can then read or
 * write their current contents.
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
import video.pose.app.ui.album.player.FrameToolScreen

/** Named `() -> Unit` that forwards to [legacyZoomReset]. */
internal class LegacyZoomResetAction(
    private val watch: WatchRoom?,
    private val syncPage: SyncPageState,
    private val viewport: MutableState<PlaybackViewport>,
    private val takeViewportRecorder: TakeViewportRecorder,
    private val voRecording: MutableState<VoiceoverSession.Recording?>,
    private val videoSize: MutableState<IntSize?>,
    private val voPlaying: MutableState<VoicePlay?>,
    private val startReadKey: AlbumReadKey,
    private val sessionId: MutableState<String?>,
    private val runId: MutableState<String?>,
    private val cameraId: MutableState<String?>,
    private val clips: State<List<Clip>>,
    private val voFrameFrozen: MutableState<Boolean>,
    private val voFrame: MutableState<ClipFrame?>,
    private val presentedCamera: MutableState<String?>,
    private val sources: MutableState<List<ClipPlaybackSource>>,
    private val tool: MutableState<ReviewTool?>,
    private val frameDraft: MutableState<FrameDraft?>,
    private val frameToolScreen: MutableState<FrameToolScreen?>,
    private val currentPlayable: MutableState<Playable?>,
    private val trimMap: State<Map<TrimKey, ClipTrim>>,
    private val rotationMap: State<Map<String, CameraRotation>>,
    private val mobile: Boolean,
    private val player: MutableState<Player?>,
    private val videoAspect: MutableState<Float?>,
    private val source: AlbumClips,
) : () -> Unit {
    /**
     * Takes no arguments. Every input comes from the constructor, so this action fits anywhere a
     * () -> Unit is expected.
     */
    override fun invoke() {
        // Arguments are passed by position in constructor order. sessionId, runId, cameraId and
        // presentedCamera all share the type MutableState<String?>, so swapping two of them would
        // still compile. Keep this order in step with the parameter order of legacyZoomReset.
        legacyZoomReset(
            watch, syncPage, viewport, takeViewportRecorder, voRecording, videoSize,
            voPlaying, startReadKey, sessionId, runId, cameraId, clips, voFrameFrozen,
            voFrame, presentedCamera, sources, tool, frameDraft, frameToolScreen,
            currentPlayable, trimMap, rotationMap, mobile, player, videoAspect, source,
        )
    }
}
