/*
 * A Compose disposal handle that tells the DaySummariesSurface it is hidden once the owning effect
 * leaves composition.
 */
package video.pose.app.ui.summary

import androidx.compose.runtime.DisposableEffectResult

import video.pose.app.summary.DaySummariesSurface

private class SummaryBodySurfaceDisposer(private val surface: DaySummariesSurface) : DisposableEffectResult {
    override fun dispose() {
        surface.hidden()
    }
}
