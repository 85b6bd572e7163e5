/*
 * Adapts previewAngle into a (Float) -> Unit, so an angle callback can call it with one argument.
 * It captures the same state as CommitAngleHandler except reviewNotice. The same holder objects
 * are passed on every call, so each invocation sees their current contents.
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

/** Forwards each angle value to previewAngle together with the captured screen state. */
internal class PreviewAngleHandler(
    private val angleSentAt: Array<Long>,
    private val scope: CoroutineScope,
    private val angleRevision: MutableIntState,
    private val angleFailure: MutableState<String>,
    private val anglePreview: MutableState<Float>,
    private val tool: MutableState<ReviewTool>,
    private val startReadKey: AlbumReadKey,
    private val sessionId: MutableState<String>,
    private val runId: MutableState<String>,
    private val trimMap: State<Map<TrimKey, ClipTrim>>,
    private val trims: ClipTrims,
    private val frameToolScreen: MutableState<FrameToolScreen>,
    private val frameDraft: MutableState<FrameDraft>,
    private val cameraId: MutableState<String>,
    private val clips: State<List<Clip>>,
    private val currentPlayable: MutableState<Playable>,
    private val rotationMap: State<Map<String, CameraRotation>>,
    private val source: AlbumClips,
) : (Float) -> Unit {
    override fun invoke(angle: Float) {
        // This order differs from CommitAngleHandler's forwarding: angleFailure, anglePreview and
        // tool come before startReadKey, matching previewAngle's parameters. Copying the call from
        // the other handler without reordering would misplace same-typed holders. angleSentAt is
        // the array instance given at construction, so any element written during one call is
        // visible on the next.
        previewAngle(angleSentAt, scope, angleRevision, angleFailure, anglePreview, tool, startReadKey, sessionId, runId, trimMap, trims, frameToolScreen, frameDraft, cameraId, clips, currentPlayable, rotationMap, source, angle)
    }
}
