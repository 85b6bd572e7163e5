/*
 * Bundles the review presentation's collaborators and its eighteen pieces of state so that leaving
 * composition can hand them all to stopPresentation in one call. Nothing is read or changed here;
 * all teardown work happens in that function.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel

/**
 * The MutableState holders are passed, not their values, so stopPresentation sees whatever they
 * hold when dispose runs and can write back to them.
 */
class ReviewPresentationDisposeEffect(
    private val onlineHandover: OnlineHandover,
    private val sampleWake: Channel<Unit>,
    private val frameGate: ReviewFrameGate,
    private val drawStep: ComposerDrawStep,
    private val player: MutableState<ExoPlayer?>,
    private val presentedCamera: MutableState<ExoPlayer?>,
    private val frameSubscription: MutableState<ComposerFrameSubscription.Camera?>,
    private val frame: MutableState<ComposerFrameSubscription.Frame?>,
    private val sources: MutableState<ComposerSources?>,
    private val lastSeek: MutableState<Long?>,
    private val stripRequest: MutableState<StripRequest?>,
    private val strip: MutableState<SourceStrip?>,
    private val intervalStrip: MutableState<SourceStrip?>,
    private val currentPlayable: MutableState<IntArray?>,
    private val currentRead: MutableState<ExoPlayer?>,
    private val retainedRead: MutableState<ExoPlayer?>,
    private val currentFiles: MutableState<IntArray?>,
    private val fenceJob: MutableState<Job?>,
) : DisposableEffectResult {
    /**
     * The arguments are positional and several share a type, such as the four ExoPlayer holders
     * and the two SourceStrip holders. A swap against stopPresentation's parameter order would
     * still compile.
     */
    override fun dispose() {
        // Tears the presentation down with the remaining argument left at its default.
        stopPresentation(
            onlineHandover, sampleWake, frameGate, drawStep,
            player, presentedCamera, frameSubscription, frame, sources,
            lastSeek, stripRequest, strip, intervalStrip, currentPlayable,
            currentRead, retainedRead, currentFiles, fenceJob,
        )
    }
}
