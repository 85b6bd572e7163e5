package video.pose.app.ui.talk

import androidx.compose.runtime.DisposableEffectResult

import video.pose.app.summary.DaySummariesSurface

/**
 * Tells the summaries surface that the Talk screen has left the composition.
 * `null` (no summaries surface) is a no-op.
 */
class SummaryLeaveDisposable(private val summarySource: DaySummariesSurface?) : DisposableEffectResult {

    /**
     * Compose calls this when the effect leaves composition or restarts, so leftTalk fires then.
     */
    override fun dispose() {
        summarySource?.leftTalk()
    }
}
