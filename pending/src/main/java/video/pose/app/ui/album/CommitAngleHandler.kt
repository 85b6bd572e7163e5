/*
 * Adapts commitAngle into a one-argument (Float) -> Unit, so it can be passed to any callback that
 * expects that lambda type. The constructor captures the state holders and services once. Each
 * invoke passes those same holder objects along with the new angle, so every call sees the
 * holders' current contents rather than a snapshot taken at construction.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import video.pose.app.album.AlbumClips
import video.pose.app.album.AlbumReadKey
import video.pose.app.album.CameraRotation
import video.pose.app.album.Clip
import video.pose.app.album.ClipTrim
import video.pose.app.album.ClipTrims
import video.pose.app.album.Playable
import video.pose.app.album.TrimKey
import video.pose.app.ui.album.player.FrameToolScreen

/** Forwards each angle value to commitAngle together with the captured screen state. */
internal class CommitAngleHandler(
    private val angleSentAt: Array<Long>,
    private val scope: CoroutineScope,
    private val angleRevision: MutableIntState,
    private val startReadKey: AlbumReadKey,
    private val sessionId: MutableState<String>,
    private val runId: MutableState<String>,
    private val anglePreview: MutableState<Float>,
    private val frameDraft: MutableState<FrameDraft>,
    private val angleFailure: MutableState<String>,
    private val trimMap: State<Map<TrimKey, ClipTrim>>,
    private val tool: MutableState<ReviewTool>,
    private val trims: ClipTrims,
    private val reviewNotice: MutableState<String>,
    private val cameraId: MutableState<String>,
    private val clips: State<List<Clip>>,
    private val frameToolScreen: MutableState<FrameToolScreen>,
    private val currentPlayable: MutableState<Playable>,
    private val rotationMap: State<Map<String, CameraRotation>>,
    private val source: AlbumClips,
) : (Float) -> Unit {
    override fun invoke(angle: Float) {
        // The argument order follows commitAngle's parameter list, not the constructor's. Several
        // neighbours share the type MutableState<String>: sessionId, runId, angleFailure,
        // reviewNotice and cameraId. Swapping two of them would still compile. angle is forwarded
        // with no range check, so any Float, including NaN, arrives unchanged.
        commitAngle(angleSentAt, scope, angleRevision, startReadKey, sessionId, runId, anglePreview, frameDraft, angleFailure, trimMap, tool, trims, reviewNotice, cameraId, clips, frameToolScreen, currentPlayable, rotationMap, source, angle)
    }
}
