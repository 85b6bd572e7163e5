package video.pose.app.ui.album

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult
import video.pose.app.media.playback.CallAudioMode

class CallAudioStopEffect(
    private val scope: LifecycleStartStopEffectScope,
    private val callAudio: CallAudioMode,
) : LifecycleStopOrDisposeEffectResult {
    /**
     * Runs on lifecycle stop or on leaving composition, so call audio stops either way.
     */
    override fun runStopOrDisposeEffect(): Unit =
        with(scope) { callAudio.stop() }
}
