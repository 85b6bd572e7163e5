package video.pose.app.ui.media

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

/** The stop-or-dispose result of the jobs list's start/stop effect. */
class LinkJobsHereStopEffect(
    private val scope: LifecycleStartStopEffectScope,
) : LifecycleStopOrDisposeEffectResult {
    // Nothing to undo when the list stops or leaves.
    override fun runStopOrDisposeEffect() {
    }
}
