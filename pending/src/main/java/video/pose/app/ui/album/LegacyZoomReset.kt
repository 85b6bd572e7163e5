/*
 * Packages the album screen's state holders and collaborators into a no-argument callback that
 * runs legacyZoomReset. The constructor captures each dependency once, and invoke forwards all of
 * them in constructor order, so a caller that only expects () -> Unit can trigger the reset. Most
 * fields are MutableState or State holders, so the reset reads and writes their live contents.
 * startReadKey and mobile are plain values fixed when the instance is built, so a change to either
 * needs a new instance.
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

/** Resets legacy zoom using the screen's state. */
internal class LegacyZoomReset(
    private val watch: WatchRoom,
    private val syncPage: SyncPageState,
    private val viewport: MutableState<PlaybackViewport>,
    private val takeViewportRecorder: TakeViewportRecorder,
    private val voRecording: MutableState<VoiceoverSession.Recording?>,
    private val videoSize: MutableState<IntSize>,
    private val voPlaying: MutableState<VoicePlay?>,
    private val startReadKey: AlbumReadKey?,
    private val sessionId: MutableState<String?>,
    private val runId: MutableState<String>,
    private val cameraId: MutableState<String>,
    private val clips: State<List<Clip>>,
    private val voFrameFrozen: MutableState<Boolean>,
    private val voFrame: MutableState<ClipFrame?>,
    private val presentedCamera: MutableState<String?>,
    private val sources: MutableState<List<ClipPlaybackSource>?>,
    private val tool: MutableState<ReviewTool?>,
    private val frameDraft: MutableState<FrameDraft?>,
    private val frameToolScreen: MutableState<FrameToolScreen>,
    private val currentPlayable: MutableState<Playable?>,
    private val trimMap: State<Map<TrimKey, ClipTrim>>,
    private val rotationMap: State<Map<String, CameraRotation>>,
    private val mobile: Boolean,
    private val player: MutableState<Player?>,
    private val videoAspect: MutableState<Float?>,
    private val source: AlbumClips,
) : () -> Unit {
    /**
     * Takes no arguments, so every input comes from the fields. Calling it again repeats the reset
     * with whatever the holders contain by then.
     */
    override fun invoke() {
        // Arguments are positional and must follow the parameter order of legacyZoomReset. Several
        // neighbours share a type, such as runId and cameraId (both MutableState<String>), so
        // swapping them would still compile.
        legacyZoomReset(
            watch,
            syncPage,
            viewport,
            takeViewportRecorder,
            voRecording,
            videoSize,
            voPlaying,
            startReadKey,
            sessionId,
            runId,
            cameraId,
            clips,
            voFrameFrozen,
            voFrame,
            presentedCamera,
            sources,
            tool,
            frameDraft,
            frameToolScreen,
            currentPlayable,
            trimMap,
            rotationMap,
            mobile,
            player,
            videoAspect,
            source,
        )
    }
}
