/*
 * Packages everything a double-tap fill needs into one object that can be handed out as a
 * no-argument callback, so each tap runs doubleTapFill with the same captured inputs. Most inputs
 * are Compose state holders rather than their values. A call therefore sees whatever those holders
 * contain at the moment of the tap. Only watch, startReadKey, mobile and source are plain values
 * fixed at construction.
 */
package video.pose.app.ui.album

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

/**
 * The constructor lists its parameters in exactly the order doubleTapFill receives them, and
 * invoke forwards them in that order. Keep the two lists aligned when adding or removing an input:
 * neighbouring parameters often share a type, such as sessionId and runId, which are both
 * MutableState<String?>, so a swapped pair would still compile.
 */
private class DoubleTapFillAction(
    private val watch: WatchRoom?,
    private val syncPage: SyncPageState,
    private val videoSize: androidx.compose.runtime.MutableState<IntSize>,
    private val viewport: androidx.compose.runtime.MutableState<PlaybackViewport>,
    private val takeViewportRecorder: TakeViewportRecorder,
    private val voPlaying: androidx.compose.runtime.MutableState<VoicePlay?>,
    private val startReadKey: AlbumReadKey,
    private val sessionId: androidx.compose.runtime.MutableState<String?>,
    private val runId: androidx.compose.runtime.MutableState<String?>,
    private val cameraId: androidx.compose.runtime.MutableState<String>,
    private val clips: State<List<Clip>>,
    private val voFrameFrozen: androidx.compose.runtime.MutableState<Boolean>,
    private val voFrame: androidx.compose.runtime.MutableState<ClipFrame?>,
    private val presentedCamera: androidx.compose.runtime.MutableState<String?>,
    private val sources: androidx.compose.runtime.MutableState<List<ClipPlaybackSource>>,
    private val tool: androidx.compose.runtime.MutableState<ReviewTool>,
    private val frameDraft: androidx.compose.runtime.MutableState<FrameDraft?>,
    private val frameToolScreen: androidx.compose.runtime.MutableState<FrameToolScreen>,
    private val currentPlayable: androidx.compose.runtime.MutableState<Playable?>,
    private val trimMap: State<Map<TrimKey, ClipTrim>>,
    private val rotationMap: State<Map<String, CameraRotation>>,
    private val mobile: Boolean,
    private val voRecording: androidx.compose.runtime.MutableState<VoiceoverSession.Recording?>,
    private val player: androidx.compose.runtime.MutableState<Player?>,
    private val videoAspect: androidx.compose.runtime.MutableState<Float?>,
    private val source: AlbumClips,
) : () -> Unit {
    // Because the class implements () -> Unit, this override compiles only while doubleTapFill
    // returns Unit. The instance can be passed anywhere a tap-handler lambda is expected.
    override fun invoke() = doubleTapFill(watch, syncPage, videoSize, viewport, takeViewportRecorder,
                voPlaying, startReadKey, sessionId, runId, cameraId, clips, voFrameFrozen, voFrame,
                presentedCamera, sources, tool, frameDraft, frameToolScreen, currentPlayable,
                trimMap, rotationMap, mobile, voRecording, player, videoAspect, source)
}
