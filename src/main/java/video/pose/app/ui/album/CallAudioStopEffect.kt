package video.pose.app.ui.album

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult
import video.pose.app.media.playback.CallAudioMode

/** Stops the call audio when the lifecycle stops or the effect is disposed. */
internal class CallAudioStopEffect(
    private val scope: LifecycleStartStopEffectScope,
    private val callAudio: CallAudioMode,
) : LifecycleStopOrDisposeEffectResult {
    /**
     * Lifecycle stop and effect disposal both end here, so call audio stops on either path.
     */
    override fun runStopOrDisposeEffect() {
        callAudio.stop()
    }
}
