/*
 * Lifecycle stop-or-dispose result that calls stop on the call audio mode whenever the effect
 * stops or is disposed.
 */
package video.pose.app.ui.album

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult
import video.pose.app.media.playback.CallAudioMode

class StopAudioOnStopOrDispose(
    private val scope: LifecycleStartStopEffectScope,
    private val callAudio: CallAudioMode,
) : LifecycleStopOrDisposeEffectResult {
    override fun runStopOrDisposeEffect() {
        callAudio.stop()
    }
}
