package video.pose.app.ui.calls

import androidx.compose.runtime.DisposableEffectResult

/** Clears the strip host's occupied region when disposed. */
internal class StripHostDisposable(
    private val stripHost: PresentStripHost?,
) : DisposableEffectResult {
    override fun dispose() {
        // Only occupied is reset; area and stage size keep their values.
        if (stripHost != null) stripHost.occupied = null
    }
}
